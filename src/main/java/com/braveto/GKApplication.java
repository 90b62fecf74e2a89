/*
 * Holds process-wide state for the app: a static reference to itself set in onCreate, separate
 * download and upload thread pools, a MIME table parsed on first use, the shared Uri and the APK
 * download URL. Activities report resume and pause through the static methods. When the
 * password-lock setting is on, a pause posts a delayed message to mHandler that marks the app
 * locked if no activity has resumed by then, and the next resume opens PassActivity and clears the
 * mark. A receiver registered in onCreate opens a screen when the SD card is removed, and
 * killApplicationByPackageName stops services before scheduling the kill.
 */
package com.braveto;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.braveto.mime.MimeTypeParser;
import com.braveto.mime.MimeTypes;
import com.braveto.net.NotifyManager;
import com.braveto.net.ThreadPoolManager;
import com.braveto.util.DebugFlag;
import com.braveto.util.Util;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class GKApplication extends Application {
	public static final int MSG_GLOBAL_ERRORMSG = 1;
	public static final int MSG_DECTECT_LOCK = 2;
	
	private NotificationManager mNm = null;
	private static final String LOG_TAG = "GKApplication";
	private static GKApplication instance;
	//存放分享的Uri
	private Uri mShareUri = null;
	private ThreadPoolManager mDownLoadManager;
	private ThreadPoolManager mUploadManager;
	private MimeTypes mMimeTypes;
	private String mApkUrl = null;
	/**
	 * Written by activityResumed and activityPaused and read when the delayed lock message is
	 * handled, so it reflects the most recent of the two calls.
	 */
	private static boolean activityVisible;
	
	/**
	 * Created during field initialisation with the no-argument constructor, so it is bound to the
	 * looper of the thread that constructs the Application and runs its messages there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_GLOBAL_ERRORMSG:
					// The toast text is msg.obj.toString(), so senders of this message must supply
					// a non-null obj.
					Toast.makeText(GKApplication.getInstance(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				case MSG_DECTECT_LOCK:
					// The lock is saved only if no activity resumed during the one-second delay
					// set in activityPaused, so switching between the app's own activities does
					// not lock it.
					if(!GKApplication.isActivityVisible()){
						DebugFlag.logInfo(LOG_TAG, "lock");
						Config.saveCurrentLockStatus(GKApplication.getInstance(), true);
					}
					break;
			}
		};
	};
	
	public Handler getHandler(){
		return mHandler;
	}
	
	/**
	 * Returns null until onCreate has run.
	 */
	public static GKApplication getInstance() {
    return instance;
  }
	public static boolean isActivityVisible() {
	    return activityVisible;
	}

	/**
	 * Expected to be called by each activity on resume; it opens the password screen only when the
	 * lock setting is on and a lock was saved while nothing was visible.
	 */
	public static void activityResumed() {
		DebugFlag.logInfo(LOG_TAG, "activityResumed");
	    activityVisible = true;
	  if(Config.getSettingPassWordLock(GKApplication.getInstance())){
		if(Config.getCurrentLockStatus(GKApplication.getInstance())){
			DebugFlag.logInfo(LOG_TAG, "lock action");
			Util.startActivity(StorageActivity.getStorageInstance(), PassActivity.class);
			// Clearing the saved status means the password screen opens once per lock and not on
			// every later resume.
			Config.saveCurrentLockStatus(GKApplication.getInstance(), false);
		}
	  }
	}

	public static void activityPaused() {
		DebugFlag.logInfo(LOG_TAG, "activityPaused");
	    activityVisible = false;
	 if(Config.getSettingPassWordLock(GKApplication.getInstance())){
		 // The 1000 ms delay gives the next activity time to call activityResumed before the lock
		 // check runs.
		 getInstance().getHandler().sendEmptyMessageDelayed(MSG_DECTECT_LOCK,1000);
	 }
	   

	}
	
	@Override
	public void onCreate() {
		DebugFlag.logInfo(LOG_TAG, "onCreate");
		super.onCreate();
		// Assigned first so the static helpers that call getInstance work for the rest of startup.
		instance = this;
		mNm = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mShareUri = null;
		mDownLoadManager = new ThreadPoolManager();
		mUploadManager = new ThreadPoolManager();
		
		//监听SD卡拔出的Receiver
	    IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file: data Uri, and an IntentFilter without a matching data
        // scheme does not receive intents that have data.
        intentFilter.addDataScheme("file");
        registerReceiver(mSDCardReceiver, intentFilter);
	}
	/**
	 * 返回apk下载链接
	 */
	public String getApkUrl() {
		return mApkUrl;
	}
	/**
	 * 设置apk下载链接
	 * @param url
	 */
	public void setApkUrl(String url) {
		this.mApkUrl = url;
	}
	
	/**
	 * 返回分享的Uri
	 */
	public Uri getShareUri() {
		return mShareUri;
	}
	/**
	 * 设置分享的Uri
	 * @param uri
	 */
	public void setShareUri(Uri uri) {
		this.mShareUri = uri;
	}

	
	/**
	 * 返回下载的线程池
	 */
	public ThreadPoolManager getDownLoadManager() {
		return mDownLoadManager;
	}
	/**
	 * 返回上传的线程池
	 */
	public ThreadPoolManager getUploadManager() {
		return mUploadManager;
	}
	
	/**
	 * 暂停上传或下载的线程池
	 */
	public void pausePoolMananger(){
		mDownLoadManager.pauseAllTask();
		mUploadManager.pauseAllTask();
	}
	
	/**
	 * 恢复上传或下载的线程池
	 */
	public void resumePoolManager(){
		mDownLoadManager.resumeAllTask();
		mUploadManager.resumeAllTask();
	}
	
	/**
	 * 获得上传或下载的狀態。或者的結果為true，沒有為false
	 */
	public boolean getPoolManagerStatus(){
		// True if either pool's getStatus returns true.
		return mDownLoadManager.getStatus()||mUploadManager.getStatus();
	}
	
	
	 /** Returns a reference to the NotificationManager */
    public NotificationManager getNotificationManager() {
        return mNm;
    }
    /**
     * 从资源中延迟加载MimeTypes
     */
    public MimeTypes getMimeTypes() {
        // The XML resource is parsed on the first call only, and later calls return the cached
        // table; parser errors surface as unchecked RuntimeExceptions.
        if (mMimeTypes == null) {
            MimeTypeParser mtp = new MimeTypeParser();
            XmlResourceParser in = getResources().getXml(R.layout.mimetypes);
            try {
              mMimeTypes = mtp.fromXmlResource(in);
            } catch (XmlPullParserException e) {
              throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
            } catch (IOException e) {
              throw new RuntimeException("PreselectedChannelsActivity: IOException");
            }
          }
		return mMimeTypes;
    	
    };
    
    /**文件的类型
     * 
     * @param url
     */
    public String getFileMimeType(String url){  
      MimeTypes mt = getMimeTypes();
      if (mt == null) {
        // Falls back to the wildcard type when no table is available.
        return "*/*";
      }
      return mt.getMimeType(url);
    };
	
	/**
	 * 检测到SD卡拔出的广播
	 */
     BroadcastReceiver mSDCardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter registers four media actions, but only ACTION_MEDIA_REMOVED leads to any
            // action here; the other three are received and ignored.
            if (Intent.ACTION_MEDIA_REMOVED.equals(action)){
            	onSDCardRemove(context, intent);
            	 DebugFlag.logInfo(LOG_TAG,"onReceiver action is:"+Intent.ACTION_MEDIA_REMOVED);
            }
        }
    };
	
	private static void onSDCardRemove(Context context,Intent intent){
		Intent intentSDRemove = new Intent(context, ActivitySDCardRemove.class);
		// NEW_TASK is required because the receiver's context is not an Activity; CLEAR_TOP
		// removes any activities above an existing instance of the removal screen in its task.
		intentSDRemove.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intentSDRemove);
	}
	
	
	public static boolean killApplicationByPackageName(final Context context,final String packeageName){
		boolean isSuccess = false; 
		// Nothing is stopped and false is returned when the Application has not been created yet.
		if(getInstance()!=null){
			//强制退出应用程序 
			NotifyManager.getInstance().deleteAllNotitication();
			
			//停止下载和同步服务
			Intent intent = new Intent();
			intent.setClass(getInstance(), DownloadService.class);
			getInstance().stopService(intent);
			
			Intent intent2 = new Intent();
			intent2.setClass(getInstance(), SyncService.class);
			getInstance().stopService(intent2);
			
			// The Handler binds to the calling thread's looper, so this must run on a thread that
			// has one; postDelayed returns true once the kill runnable is queued, and the kill
			// runs 10 ms later, after both stopService calls.
			isSuccess = new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					ApplicationClose.killApplication(context,packeageName);
				}
			}, 10);
		}
		
		return isSuccess;
	}
}
