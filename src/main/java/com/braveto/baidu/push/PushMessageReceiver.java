/*
 * Handles push broadcasts (incoming messages, bind results, notification clicks and connectivity
 * changes), branching on the intent action. A message raises the stored push count, signals the
 * base activity if one exists, and may post a notification. A bind result either registers the
 * push user id with the app server or schedules a retry through the Handler. Regaining the network
 * restarts the bind if push is not connected. Retries reuse mContext, which the failure branch
 * stores just before scheduling.
 */
package com.braveto.baidu.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import com.baidu.android.pushservice.PushManager;
import com.braveto.BaseSlidingActivity;
import com.braveto.Config;
import com.braveto.HttpEngine;
import com.braveto.R;
import com.braveto.data.BaseData;
import com.braveto.data.MessageData;
import com.braveto.data.PushBaiduMsgContent;
import com.braveto.data.PushGkMsgContent;
import com.braveto.net.NotifyManager;
import com.braveto.util.DebugFlag;
import com.braveto.util.Util;

/*
 * PushMessageReceiver 继承 BroadcastReceiver
 *
 * 通知/消息的接收类，必须在AndroidManifest.xml文件中定义为receiver
 */
public class PushMessageReceiver extends BroadcastReceiver{
    
	private static final int MSG_PUSH_BIND_RETRY = 1;
	/**
	 * Passed to sendEmptyMessageDelayed, so it is in milliseconds: 30000000 ms is 30000 seconds,
	 * about 8.3 hours.
	 */
	public static final int TIMEINTERVAL = 30000000;

    public static final String TAG = PushMessageReceiver.class
            .getSimpleName();
	private Context mContext;

    /**
     * Receive message from push server
     * 
     * 从推送服务器接受通知/消息
     * 
     * @param context A Context object.
     * @param intent An Intent object including the extra.
     */

    @Override
    public void onReceive(final Context context, Intent intent) {
        
        DebugFlag.logInfo(TAG, ">>> Receive intent: \r\n" + intent);
        
        if (intent.getAction().equals("com.baidu.android.pushservice.action.MESSAGE")) {

        	String message = intent.getExtras().getString(
                "message_string");
        	//显示提示
        	if(BaseSlidingActivity.getBaseInstance() != null){
        		// Message 4 goes to the base activity's handler only while that activity instance
        		// exists.
        		BaseSlidingActivity.getBaseInstance().getHandler().sendEmptyMessage(4);
        	}
        	//增加上次消息数目
			int localMessageCount = Config.getPushMessageCount(context);
			int tempMessageCount = localMessageCount;
			++tempMessageCount;
			// The count is saved even if the setting below is off or the message is rejected. The
			// notification later reads back this new value.
			Config.savePushMessageCount(context, tempMessageCount);
			//如果button开启接收消息,推送消息到通知栏
			if(Config.getSettingAccessPushMessage(context)){
				final PushGkMsgContent data = PushGkMsgContent.create(message);
				// Posts a notification only when the payload parses, names a non-zero member, and
				// that member is the account id stored in Config.
				if(data != null && data.getMemberId() != 0 && (Config.getAccountId(context) == data.getMemberId())){
					MessageData msgData = new MessageData();
					msgData.setMemberName(context.getString(R.string.app_name));
					msgData.setRenderText(data.getMessage());
					msgData.setNewCount(Config.getPushMessageCount(context));
					NotifyManager.getInstance().addNotificationMessage(msgData);
					NotifyManager.getInstance().updateNotification();
				}
			}
        } else if (intent.getAction().equals("com.baidu.android.pushservice.action.RECEIVE")) {

            // 处理绑定等方法的返回数据
            
            String method = intent.getStringExtra("method");
            // Read as an int code; 0, the default when the extra is absent, counts as success
            // below.
            int errorCode = intent.getIntExtra("error_msg", 0);
            // Bytes are decoded with the platform default charset.
            String content = new String(intent.getByteArrayExtra("content"));

            DebugFlag.logInfo(TAG, "onMessage: method : " + method);
            DebugFlag.logInfo(TAG, "onMessage: result : " + errorCode);
            DebugFlag.logInfo(TAG, "onMessage: content : " + content);

            if (method != null) {
                // 方法：绑定（bind）
		        if (method.equals("method_bind")) {
		            if (errorCode > 0) {
		                // 绑定失败，稍后重试
		            	if(errorCode != 10001){//10001等待网络
		            		// Kept for the Handler, which runs later, outside onReceive, and needs
		            		// a context for the rebind.
		            		mContext = context;
		            		// Clearing pending retries first keeps at most one retry queued.
		            		mHander.removeMessages(MSG_PUSH_BIND_RETRY);
		            		mHander.sendEmptyMessageDelayed(MSG_PUSH_BIND_RETRY, PushMessageReceiver.TIMEINTERVAL);
		            	}
		            } else {
		            	// 成功，绑定gk
		            	final PushBaiduMsgContent data = PushBaiduMsgContent.create(content);

						HttpEngine.DataListener listener = new HttpEngine.DataListener(){
							@Override
							public void onReceivedData(int id, Object data, int status) {
								if(data != null){
									BaseData bdata = (BaseData)data;
									// Only code 200 saves the bind state; other codes are only
									// logged, and a null reply is ignored.
									if(bdata.getCode() == 200){
										//绑定成功
										DebugFlag.logInfo(TAG, "onMessage: bindGksuccess");
										Config.savePushBindState(context, true);
									}else{
										DebugFlag.logInfo(TAG, "onMessage:bindGkFail" + bdata.getErrorMsg());
									}
								}
							}

							@Override
							public void onRequestStart(int id) {}

							@Override
							public void onRequestEnd(int id) {}
						};
		            	HttpEngine.getInstance().pushGkBind(context, data.getUserId(), 1, listener);
		            }
		        } else if (method.equals("method_unbind")) {

                }
            }
        } else if (intent.getAction().equals("com.baidu.android.pushservice.action.notification.CLICK")) {

            String intentString = intent.toUri(0);
            DebugFlag.logInfo(TAG, "intent=" + intentString);

        }
    	else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
    		// Rebinds only when the network is available, push is not connected and user info is
    		// already loaded.
    		if(Util.isNetworkAvailableEx() && !PushManager.isConnected(context) && HttpEngine.getInstance().getUserInfoData() != null){
    			HttpEngine.getInstance().pushBdBindAsyn(context);
    		}
    	}
    }
    /**
     * Created with no Looper argument, so it is bound to the Looper of the thread that constructs
     * the receiver, and retries run there.
     */
    private Handler mHander = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PUSH_BIND_RETRY:
				HttpEngine.getInstance().pushBdBindAsyn(mContext);
				break;
			}
		}
	};
}
