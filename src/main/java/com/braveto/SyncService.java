/*
 * Background service that drives file sync with two timers created in onCreate. One timer calls
 * SyncManager.uploadSyncFileFromDB at once and then every 3 seconds. The other, gated by the
 * SyncAuto and SyncWifi settings, calls SyncManager.addSyncFileToDB at once and then every 60
 * seconds. onDestroy cancels both timers.
 */
package com.braveto;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.braveto.net.NotifyManager;
import com.braveto.net.SyncManager;
import com.braveto.util.DebugFlag;
import com.braveto.util.Util;

import java.util.Timer;
import java.util.TimerTask;

public class SyncService extends Service {
	
	static final String LOG_TAG = "SyncService";
	private Timer timerDb;
	private Timer timerSync;

	/**
	 * Returning null means clients cannot bind to this service; they can only start it.
	 */
	public IBinder onBind(Intent intent) {// must implement
		return null;
	}

	public void onCreate() {// 创建服务类
		super.onCreate();
		NotifyManager.getInstance().createSyncNotification();
		timerDb = new Timer();
		// Each Timer runs its task on its own background thread, not on the main thread.
		timerDb.schedule(new TimerTask() {
					public void run() {
						SyncManager.uploadSyncFileFromDB();
						DebugFlag.logService(LOG_TAG, "run timerDb");
					}
				}, 0, 3 * 1000);
		
		
		
		timerSync = new Timer();
		timerSync.schedule(new TimerTask() {
					public void run() {
						Context context = GKApplication.getInstance();
						// With SyncAuto off, nothing is queued. With SyncWifi on, files are queued
						// only while the network is Wi-Fi; otherwise they are queued without any
						// network check.
						if( Config.getSyncMountCheck(context, "SyncAuto") ){
							if( Config.getSyncMountCheck(context, "SyncWifi") ){
								if( Util.isNetworkWifi(context) ){
									SyncManager.addSyncFileToDB();
								}
							}
							else{
								SyncManager.addSyncFileToDB();
							}
							DebugFlag.logService(LOG_TAG, "run timerSync");
						}
					}
				}, 0, 60 * 1000);// 延迟0秒后，每隔60秒执行一次
		DebugFlag.logService(LOG_TAG, "onCreate");
	}

	public void onStart(Intent intent, int startId) {// (过期) 服务开始时调用
		super.onStart(intent, startId);
		DebugFlag.logService(LOG_TAG, "onStart");
	}

	public void onDestroy() {// 服务关闭前调用
		super.onDestroy();
		if (timerDb != null) {
			timerDb.cancel();
		}
		if (timerSync != null) {
			timerSync.cancel();
		}
		DebugFlag.logService(LOG_TAG, "onDestroy");
	}
}
