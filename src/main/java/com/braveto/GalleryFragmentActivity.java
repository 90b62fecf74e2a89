/*
 * Shows images full screen in a swipeable pager. onCreate shows a loading dialog and, depending on
 * the view-type extra, requests either one file's info, the current file list or the favourites
 * list from HttpEngine. The reply arrives in onReceivedData, which keeps only image entries in the
 * parallel arrays mUrls and mFileList, finds the start page and calls bindView to build the pager
 * and action bar behaviour. The action bar hides 4 s after binding; a short, nearly still tap
 * shows it again and restarts that timer, measured by a background thread counting 200 ms ticks.
 * Menu actions share, send or toggle the favourite state of the current page, and a broadcast
 * receiver reloads pages whose download has finished.
 */
package com.braveto;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.braveto.data.BaseData;
import com.braveto.data.FavourateListData;
import com.braveto.data.FileData;
import com.braveto.data.FileListData;
import com.braveto.gallery.touchwedgit.FragmentBaseAdapter;
import com.braveto.gallery.touchwedgit.GalleryViewPager;
import com.braveto.gallery.touchwedgit.ImageFragment;
import com.braveto.gallery.touchwedgit.UrlFragmentPageAdapter;
import com.braveto.net.DatabaseColumns.NetColumns;
import com.braveto.net.NetManager;
import com.braveto.net.UIConstant;
import com.braveto.util.DebugFlag;
import com.braveto.util.Util;
import com.braveto.util.UtilDialog;
import com.braveto.util.UtilFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 大图查看类
 */
public class GalleryFragmentActivity extends BaseSherlockFragmentActivity implements HttpEngine.DataListener {
  private static final String LOG_TAG = "GalleryUrlActivity";
  public static final String EXTRA_LOCAL_PAGE_FILEPATH = "localPageFilePath";
  public static final String EXTRA_LOCAL_FILE_PATH = "localFilePath";
  public static final String EXTRA_VIEW_TYPE = "viewType";
  public static final int VIEW_TYPE_UPDATE_FILE = 0;
  public static final int VIEW_TYPE_FILELIST_FILE = 1;
  public static final int VIEW_TYPE_FAVOURATE_FILE = 2;
  
  /**
   * Parallel to mFileList: index i in both refers to the same file, and the pager adapter's
   * current position indexes both.
   */
  private String[] mUrls;
  private String mInitCurrentFilePath;
  private GalleryViewPager mViewPager;
  private UrlFragmentPageAdapter mFragmentPageAdapter;
  public static final int HANDLER_MSG_HIDE_ACTIONBAR = 0;
  public static final int HANDLER_MSG_TOUCH_DOWN = 0;
  public static final int HANDLER_MSG_TOUCH_UP = 1;
  /**
   * Becomes -1 when the opened path is not among the image entries, because it comes from indexOf.
   */
  private int mInitLocalIndex = -1;
  private NetReceiver mNetReceiver;
  private Handler mHandler;
  private int mViewType;
  private FileData mFiledata;
  private ArrayList<FileData> mFileList;
  private Menu mMenu;
  
  /**
   * Shared between the UI thread, which sets and clears it on touch down and up, and the counting
   * thread, which polls it; volatile makes each write visible to the other thread.
   */
  private volatile boolean keyUpDown = false;
  /**
   * Number of 200 ms ticks counted while a finger is down, incremented on the counting thread
   * under the activity lock and reset to 0 on the UI thread when a touch ends.
   */
  private int timer = 0;
  private Point keydownPoint;
  
  private void registerScreenReceiver() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(UIConstant.ACTION_GALLERY);
    mNetReceiver = new NetReceiver() {
      @Override
      public void onReceiveGallery(Intent intent) {
        super.onReceiveGallery(intent);
        // A missing extra gives id -1 here.
        Cursor c = NetManager.getItemCursor(intent.getLongExtra("extra.id", -1));
        // A finished download reloads the pages showing that file.
        if (c.moveToFirst() && c.getInt(NetManager.COLUMNS_STATUS) == NetColumns.STATUS_SUCCESS) {
          for (Fragment f : getSupportFragmentManager().getFragments()) {
            // A fragment is reloaded when its file name equals the title column of the finished
            // download.
            if (f instanceof ImageFragment && ((ImageFragment) f).getFileName().equals(c.getString(NetManager.COLUMNS_TITLE))) {
              ((ImageFragment) f).reExcuteTask();
            }
          }
        }
        // The cursor is closed whether or not it held a successful row.
        c.close();
      }
    };
    registerReceiver(mNetReceiver, intentFilter);
  }
  private void unregisterScreenReceiver() {
    if (mNetReceiver != null) {
      unregisterReceiver(mNetReceiver);
      mNetReceiver = null;
    }
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
    requestWindowFeature(com.actionbarsherlock.view.Window.FEATURE_ACTION_BAR_OVERLAY);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.gallery_view);

    getSupportActionBar().setCustomView(R.layout.gallery_title_view);

    Intent intent = getIntent();
    mInitCurrentFilePath = intent.getStringExtra(EXTRA_LOCAL_FILE_PATH);
    // A missing extra is treated as VIEW_TYPE_UPDATE_FILE, the single-file request.
    mViewType = intent.getIntExtra(EXTRA_VIEW_TYPE, VIEW_TYPE_UPDATE_FILE);
    UtilDialog.showDialogLoading(this,getString(R.string.tip_is_preparing_for_data),null);
    switch(mViewType){
    case VIEW_TYPE_UPDATE_FILE:
      HttpEngine.getInstance().getFileInfo(mInitCurrentFilePath, HttpEngine.getInstance().getMountId(), "", this);
      break;
    case VIEW_TYPE_FILELIST_FILE:
      HttpEngine.getInstance().refresh(this,this);
      break;
    case VIEW_TYPE_FAVOURATE_FILE:
      HttpEngine.getInstance().getFavoritesAsyn(HttpEngine.getInstance().getMountId(), this, this);
      break;
    }

    //注册图库广播
    registerScreenReceiver();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getSupportMenuInflater().inflate(R.menu.menu_gallery, menu);
    mMenu = menu;
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Until the data has loaded and the pager is bound, only the home item does anything; every
    // other item is ignored.
    if (mUrls == null || mFragmentPageAdapter == null) {
      if (item.getItemId() == android.R.id.home) {
        setResult(RESULT_OK);
        finish();
      }
      return false;
    }
    // The path of the page currently shown; the local copy's path is used only by the send action.
    String fullPath = mUrls[mFragmentPageAdapter.getCurrentPosition()];
    String localPath = Config.getLocalFilePath(fullPath);
    switch (item.getItemId()) {
      case android.R.id.home:
        setResult(RESULT_OK);
        finish();
        break;
      case R.id.btn_talk:
        Intent webViewMsgIntent = new Intent();
        webViewMsgIntent.setClass(this, FunctionExtendWebViewActivity.class);
        webViewMsgIntent.putExtra("webview_fullpath",mUrls[mFragmentPageAdapter.getCurrentPosition()]);
        webViewMsgIntent.putExtra("webview_type", 4);
        startActivity(webViewMsgIntent);
        break;
      case R.id.btn_share:
    	  Intent intentshare = new Intent();
    	  intentshare.setClass(this, ShareActivity.class);
    	  // Sharing uses mFiledata, which bindFavourate sets to the current page's entry each time
    	  // the page changes.
    	  intentshare.putExtra("fullpath", mFiledata.getFullpath());
    	  intentshare.putExtra("filename", mFiledata.getFilename());
    	  intentshare.putExtra("dir", mFiledata.getDir());
    	  intentshare.putExtra("file_size", mFiledata.getFilesize());
    	  intentshare.putExtra("thumb_samll",mFiledata.getThumbSmall());
		  startActivityForResult(intentshare,1006);
		  break;
      case R.id.btn_favourate:
    	  // The result comes back through onReceivedData, where a 200 code flips the menu item and
    	  // the stored favourite flag.
    	  if(!mFiledata.isFavourate()){
    		  HttpEngine.getInstance().addFavoritesAsyn(HttpEngine.getInstance().getMountId(), mFiledata.getFullpath(), this);
    	  } else {
    		  HttpEngine.getInstance().delFavoritesAsyn(HttpEngine.getInstance().getMountId(), mFiledata.getFullpath() , this);
    	  }
        break;
      case R.id.btn_send_another_app:
          // The file is passed to another app only once its local copy exists; otherwise a
          // still-loading toast is shown.
          if(new File(localPath).exists()) 
              Util.send(this,localPath);
            else
              Toast.makeText(this, R.string.tip_file_is_loading, Toast.LENGTH_SHORT).show();
        break;
    }
    return false;
  }
  private void bindView() {
    List<String> urlLists = new ArrayList<String>();
    Collections.addAll(urlLists, mUrls);
    
    mFragmentPageAdapter = new UrlFragmentPageAdapter(getSupportFragmentManager(), mUrls, this);
    
    
    mFragmentPageAdapter.setOnItemChangeListener(new FragmentBaseAdapter.OnItemChangeListener() {

      @Override
      public void onItemChange(int currentPosition) {
        View view = getSupportActionBar().getCustomView();

        // For example, the first of five images gives position 0 and shows "1 of 5".
        String pageDesc = (currentPosition + 1) + " of " + mUrls.length;
        String title = Util.getPathName(mUrls[currentPosition]);
        // Every slash is removed from the path name before it is shown as the title.
        title = title.replace("/", "");
        ((TextView) view.findViewById(R.id.gallery_indexer_tv)).setText(pageDesc);
        ((TextView) view.findViewById(R.id.gallery_title_tv)).setText(title);
       
        // The menu may not be inflated yet when the first page change arrives; bindFavourate needs
        // it.
        if(mMenu!=null){
        	bindFavourate(currentPosition);
        }
      }
    });
    mViewPager = (GalleryViewPager) findViewById(R.id.viewer);
    mViewPager.setPageMargin((int) getResources().getDimension(R.dimen.view_pager_margin));
    // Keeps up to three pages on each side of the current one alive, so nearby images need not be
    // rebuilt when swiping.
    mViewPager.setOffscreenPageLimit(3);
    mViewPager.setAdapter(mFragmentPageAdapter);
    mViewPager.setCurrentItem(mInitLocalIndex, false);
    
    // Above API 14 the bar is hidden through the low-profile system UI flag, and setupActionBar
    // mirrors that flag onto the action bar; older versions hide the action bar directly.
    if (Build.VERSION.SDK_INT > 14) {
      setupActionBar();
    }
    
    mHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          case HANDLER_MSG_HIDE_ACTIONBAR:
            if (Build.VERSION.SDK_INT > 14) {
              mViewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else {
              getSupportActionBar().hide();
            }
            break;
        }
        super.handleMessage(msg);
      }
    };
    // The first hide happens 4000 ms after binding; a short tap removes this message and schedules
    // a new one.
    mHandler.sendEmptyMessageDelayed(HANDLER_MSG_HIDE_ACTIONBAR, 4*1000);
  }


  @TargetApi(14)
  private void setupActionBar(){
    mViewPager.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
      @Override
      public void onSystemUiVisibilityChange(int vis) {
        // A change that clears the low-profile flag, such as the tap handler setting
        // SYSTEM_UI_FLAG_VISIBLE, shows the action bar again.
        if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
          getSupportActionBar().hide();
        } else {
          getSupportActionBar().show();
        }
      }
    });
  }
  
  @Override
  public void onBackPressed() {
    setResult(RESULT_OK);
    finish();
  }
  
  @Override
  public void onReceivedData(int apiId, Object object, int errorId) {
    UtilDialog.dismissLoadingDialog(this);
    // errorId 1 shows the disconnect dialog and skips every data branch.
    if (errorId == 1) {
      UtilDialog.showNetDisconnectDialog(this);
    } else if (apiId == 10){
      if (object != null) {
        ArrayList<String> imgUrlList = new ArrayList<String>();
        mFileList = new ArrayList<FileData>();
        FileListData data = (FileListData) object;
        if (data.getCode() == 200) {
            ArrayList<FileData> objtList = data.getFileList();
            for (FileData fileData : objtList) {
              // A file is appended once for each entry in UtilFile.IMG equal to its extension,
              // keeping imgUrlList and mFileList at the same indices.
              String[] extensions = UtilFile.IMG;
              for (String str : extensions) {
                if (UtilFile.getExtension(fileData.getFilename()).equals(str)) {
                  imgUrlList.add(fileData.getFullpath());
                  mFileList.add(fileData);
                }
              }
            }
        
            // -1 when the opened path is not among the filtered images.
            mInitLocalIndex = imgUrlList.indexOf(mInitCurrentFilePath);
            String[] str = new String[imgUrlList.size()];
            for (int i = 0; i < str.length; i++) {
              str[i] = imgUrlList.get(i);
            }
            mUrls = str;
        
            bindView();
        }
      }
    } else if (apiId == 42){
    	if (object != null) {
            ArrayList<String> imgUrlList = new ArrayList<String>();
            mFileList = new ArrayList<FileData>();
            FavourateListData data = (FavourateListData) object;
            if (data.getCode() == 200) {
                ArrayList<FileData> objtList = data.getFileList(); 
                for (FileData fileData : objtList) {
                  String[] extensions = UtilFile.IMG;
                  for (String str : extensions) {
                    if (UtilFile.getExtension(fileData.getFilename()).equals(str)) {
                      imgUrlList.add(fileData.getFullpath());
                      mFileList.add(fileData);
                    }
                  }
                }
            
                mInitLocalIndex = imgUrlList.indexOf(mInitCurrentFilePath);
                String[] str = new String[imgUrlList.size()];
                for (int i = 0; i < str.length; i++) {
                  str[i] = imgUrlList.get(i);
                }
                mUrls = str;
             
                bindView();
            }
          }
     } else if (apiId == 43){
     	if(object != null){
    		BaseData data = (BaseData) object;
    		if(data.getCode() == 200){
    			// Index 2 is the favourite item, the same one bindFavourate updates on each page
    			// change.
    			mMenu.getItem(2).setTitle(R.string.cm_cancel_favourate);
    			mMenu.getItem(2).setIcon(R.drawable.ic_gallery_cancel_favour);
    			// Updating the stored entry keeps the menu correct when the user swipes away and
    			// back.
    			mFileList.get(mFragmentPageAdapter.getCurrentPosition()).setFavourate(true);
    		}
    	}
     } else if(apiId == 44){
    	 if(object != null){
    		 BaseData data = (BaseData) object;
     		if(data.getCode() == 200){
     			mMenu.getItem(2).setTitle(R.string.cm_favourate);
     			mMenu.getItem(2).setIcon(R.drawable.ic_gallery_add_favour);
     			mFileList.get(mFragmentPageAdapter.getCurrentPosition()).setFavourate(false);
     		}
     	}
     } else if(apiId == 50){
        if (object != null) {
            FileData data = (FileData) object;
            if (data.getCode() == 200) {
            	mFiledata = data;
            	mFileList = new ArrayList<FileData>();
            	mFileList.add(mFiledata);
            	mUrls = new String[]{mInitCurrentFilePath};
                bindView();
            }
        } else {
            FileData data = new FileData();
            data.setFavourate(true);
            mFiledata = data;
        	mFileList = new ArrayList<FileData>();
        	mFileList.add(mFiledata);
        	mUrls = new String[]{mInitCurrentFilePath};
            bindView();
        }
    }
  }
  @Override
  public void onRequestStart(int apiId) {
  }
  @Override
  public void onRequestEnd(int apiId) {
  }
  
  @Override
  protected void onDestroy() {
    if (Build.VERSION.SDK_INT < 14) {
      mHandler.removeMessages(HANDLER_MSG_HIDE_ACTIONBAR);
    }
    unregisterScreenReceiver();
  	super.onDestroy();
  }

  /**
   * Passes the coordinates of each down and up event to clickHandler, then dispatches as usual so
   * the pager still receives the touch.
   */
  public boolean dispatchTouchEvent(MotionEvent ev) {  
	  if(ev.getAction() == MotionEvent.ACTION_DOWN){
		  Message msg = new Message();
		  msg.arg1 = (int)ev.getX();
		  msg.arg2 = (int)ev.getY();
		  msg.what = HANDLER_MSG_TOUCH_DOWN;
		  clickHandler.sendMessage(msg);
	  }else if(ev.getAction() == MotionEvent.ACTION_UP){
		  Message msg = new Message();
		  msg.arg1 = (int)ev.getX();
		  msg.arg2 = (int)ev.getY();
		  msg.what = HANDLER_MSG_TOUCH_UP;
		  clickHandler.sendMessage(msg);
	  }
	  return super.dispatchTouchEvent(ev);
  }
  
  // 短按且移动距离小时，显示ActionBar并重新计时隐藏
  private Handler clickHandler = new Handler(){
	  public void handleMessage(Message msg) {
		  if(msg.what == HANDLER_MSG_TOUCH_DOWN){
			  // Starts a new counting thread for this press; it stops once the up event clears the
			  // flag.
			  keyUpDown = true;
			  keydownPoint = new Point(msg.arg1, msg.arg2);
			  keyUpDownListener();
		  } else if(msg.what == HANDLER_MSG_TOUCH_UP){
			  synchronized (GalleryFragmentActivity.this) {
				  keyUpDown = false;
			  }
			  DebugFlag.logInfo("Gallery",(Math.abs(keydownPoint.x - msg.arg1) + Math.abs(keydownPoint.y - msg.arg2))+"");
			  // The tap is ignored when the pager is not yet bound, when more than one tick passed
			  // (held about 400 ms or longer), or when the combined x and y movement reaches 50
			  // px; for example, moving 30 px across and 25 px down gives 55 and is ignored.
			  if(mHandler == null || mViewPager == null || timer > 1 || Math.abs(keydownPoint.x - msg.arg1) + Math.abs(keydownPoint.y - msg.arg2) >= 50){
				  timer = 0;
				  return;
			  } 
			  if (Build.VERSION.SDK_INT > 14) {
				  mViewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				  mHandler.removeMessages(HANDLER_MSG_HIDE_ACTIONBAR);
				  mHandler.sendEmptyMessageDelayed(HANDLER_MSG_HIDE_ACTIONBAR, 4*1000);
			  } else {
				  getSupportActionBar().show();
				  mHandler.removeMessages(HANDLER_MSG_HIDE_ACTIONBAR);
				  mHandler.sendEmptyMessageDelayed(HANDLER_MSG_HIDE_ACTIONBAR, 4*1000);
			  }
			  timer = 0;
		  }
	  }
  };
  
  // 按下期间每200ms累加一次计时
  private int keyUpDownListener(){
	  // Sleeps 200 ms per loop and counts a tick only if the finger is still down, checked under
	  // the same lock the up handler takes to clear the flag.
	  Thread thread = new Thread(){
		  @Override
		public void run() {
			  while(keyUpDown){
				  try {
					sleep(200);
					synchronized (GalleryFragmentActivity.this) {
						if (keyUpDown) {
							timer ++;
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			  }
		}
	  };
	  thread.start();
	  return timer;
  }
  
  private void bindFavourate(int currentPosition){
	  // Makes the current page's entry the one that share and favourite actions use, then shows
	  // the matching menu title and icon.
	  mFiledata = mFileList.get(currentPosition);
	  mMenu.getItem(2).setTitle(mFiledata.isFavourate()?R.string.cm_cancel_favourate:R.string.cm_favourate);
      mMenu.getItem(2).setIcon(mFiledata.isFavourate()?R.drawable.ic_gallery_cancel_favour:R.drawable.ic_gallery_add_favour);
  }
}
