/*
 * Keeps one app-wide set of status-bar notifications for file transfers, a sync batch and new
 * messages. Callers register an id through addNotificationItem, addNotificationMessage or
 * addNotificationSyncCountAll, which only put placeholder entries into mNotificationsMap under
 * mLock. updateNotification then snapshots the map, sorts the ids ascending and posts one
 * notification per id, reading transfer state from NetManager. Finished or failed ids move from
 * the active map to mNotificationsList, which deleteNotifincationMore trims after each pass.
 * Negative ids are reserved: -2 for messages and -1 for the sync batch, whose progress comes from
 * mSyncCountAll and mSyncCountSuccess.
 */
package com.braveto.net;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.braveto.Config;
import com.braveto.GKApplication;
import com.braveto.R;
import com.braveto.StorageActivity;
import com.braveto.TransManagerActivity;
import com.braveto.data.MessageData;
import com.braveto.util.DebugFlag;
import com.braveto.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class NotifyManager {

	private static final String LOG_TAG = "NotifyManager";
	
	/**
	 * Reserved id for the combined new-message notification; ascending sorting puts it before the
	 * sync id and every positive transfer id.
	 */
	public final static long MESSAGE_NOTIFICATION_ID = -2;
	
	public final static long SYNC_NOTIFICATION_ID = -1;
	/**
	 * Created lazily by getInstance with the application context, so it outlives any single
	 * activity.
	 */
	static NotifyManager instance = null;

	Context mContext;
	public NotificationManager mNM;
	/**
	 * Only the keys matter here: every value is an empty placeholder Notification, and
	 * updateActiveNotification builds the real one from the id's current state.
	 */
	HashMap<Long, Notification> mNotificationsMap;// 正在活动的进度通知id
	ArrayList<Long> mNotificationsList;// 下载完成或者出错的id。
	private NotificationCompat.Builder mProgressNoficationBuilder;
	private NotificationCompat.Builder mSynNoticationBuilder;
	private MessageData mMessageNewData;
	/**
	 * Zero-length array used only as a monitor; it guards the map, the list, mMessageNewData and
	 * both sync counters.
	 */
	byte[] mLock = new byte[0];

	/**
	 * Files counted into the current sync batch; reset to 0 together with mSyncCountSuccess when
	 * the batch finishes or deleteSyncNotification runs.
	 */
	int mSyncCountAll = 0;
	int mSyncCountSuccess = 0;
	

	private NotifyManager(Context ctx) {
		this.mContext = ctx;
		mNM = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationsMap = new HashMap<Long, Notification>();
		mNotificationsList = new ArrayList<Long>();
		// Both builders are kept across passes so ongoing notifications are updated in place; the
		// progress builder is shared by all transfer ids.
		mProgressNoficationBuilder = new NotificationCompat.Builder(ctx);
		mSynNoticationBuilder = new NotificationCompat.Builder(ctx);
	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized NotifyManager getInstance() {
		if (instance == null)
			instance = new NotifyManager(GKApplication.getInstance());
		return instance;
	}

	/**
	 * 更新活动进度条
	 */
	public void updateNotification() {
		updateActiveNotification();
	}

	/**
	 * Marks the whole batch as done by making success equal total, so the next pass posts the
	 * finish notification and resets the counters; an empty batch is ignored.
	 */
	public void updateSyncNotification() {
		if (mSyncCountAll <= 0)
			return;
		mSyncCountSuccess = mSyncCountAll;
		updateActiveNotification();
	}

	/**
	 * In-place ascending bubble sort; for example {5, -1, -2} becomes {-2, -1, 5}, so message and
	 * sync notifications are posted before transfers.
	 */
	void sortList(Long[] num) {
		for (int i = 0; i < num.length; i++) {
			for (int j = 0; j < num.length - i - 1; j++) {
				if (num[j] > num[j + 1]) { // 比较相邻的两个元素。
					Long tmp = num[j];
					num[j] = num[j + 1];
					num[j + 1] = tmp; // 进行交换。
				}
			}
		}
	}

	/**
	 * 根据状态更新相应的notification
	 */
	private void updateActiveNotification() {
		// Each pass rebuilds every registered notification from current state; ids are handled one
		// by one and the locks are held only briefly.
		HashMap<Long, Notification> tempList = new HashMap<Long, Notification>();
		DebugFlag.logInfo(LOG_TAG, "update mNotificationsMap size is:"
				+ mNotificationsMap.size());
		synchronized (mLock) {
			tempList.putAll(mNotificationsMap);// 要避免在同步块中做大量的工作。目的：避免当别的线程等待锁时，浪费时间在不必要的等待上。
		}
		// Iterating a copied key array means another thread can add or remove ids during the pass
		// without breaking this loop.
		Long[] data = new Long[tempList.size()];
		tempList.keySet().toArray(data);
		DebugFlag.logInfo(LOG_TAG, "update temp size is:" + tempList.size());
		// 简单排序，依次更新Notification
		sortList(data);
		DebugFlag.logInfo(LOG_TAG, "update data is:" + data.toString());
		for (int i = 0; i < data.length; i++) {
			final long id = data[i];
			DebugFlag.logInfo(LOG_TAG, "update id is:" + id);
			if (id == MESSAGE_NOTIFICATION_ID) {// 消息的特殊处理
				// Captured locally so that a newer message arriving while this one is posted is
				// kept: the field is cleared only if it still holds this same object.
				final MessageData postedData = mMessageNewData;
				if (postedData == null || postedData.getNewCount() == 0)
					continue;
				// With a stored count of 3 the title becomes "你有3条消息" with empty text; with 1 or
				// less the sender name is the title and the rendered text is shown, and the
				// message is skipped when there is no sender name.
				int count = Config.getPushMessageCount(mContext);
				
				NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
				int resourceId = R.drawable.logo;
				Intent intent = new Intent();
				intent.setClass(mContext, StorageActivity.class);
				intent.putExtra("has_news", true);
				intent.putExtra("need_refresh_userinfo", true);

				String notificationTitle = "";
				String text = "";
				if (count > 1) {
					notificationTitle = String.format("你有%s条消息",
							 count);
				}else{
					text = postedData.getRenderText();
					String messageNotificationTitle = null;
					if (postedData.getMemberName() != null)
						messageNotificationTitle = postedData
								.getMemberName();
					else
						continue;
					notificationTitle = messageNotificationTitle;// 只有一条的情况下
				}
				if (Config.getSettingRingtone(mContext))
					builder.setDefaults(Notification.DEFAULT_ALL);

				builder.setContentTitle(notificationTitle)
						.setSmallIcon(resourceId).setContentText(text)
						.setLights(0xff1f5ea1, 300, 100)// LED闪烁，需硬件支持
						.setContentIntent(
								PendingIntent.getActivity(mContext, 0, intent,
										PendingIntent.FLAG_UPDATE_CURRENT))
						.setTicker(notificationTitle).setAutoCancel(true);
				// The map entry stays; later passes skip it because mMessageNewData stays null
				// until addNotificationMessage sets it again.
				mNM.notify((int) id, builder.build());
				synchronized (mLock) {
					if (mMessageNewData == postedData)
						this.mMessageNewData = null;
				}
			}else if (id == SYNC_NOTIFICATION_ID) {
				int resid = android.R.drawable.stat_sys_upload;
				final int syncAll;
				final int syncSuccess;
				// Reading the counters and, on completion, resetting them in one locked step keeps
				// an increment from another thread from slipping between the check and the reset.
				synchronized (mLock) {
					syncAll = mSyncCountAll;
					syncSuccess = mSyncCountSuccess;
					if (syncAll == syncSuccess) {
						mNotificationsMap.remove(id);// 清除正在处理列表
						mNotificationsList.add(id);// 添加已经完成或者失败的列表
						mSyncCountAll = mSyncCountSuccess = 0;
					}
				}
				// Example: 3 of 5 done gives the progress title with (3, 5) and a bar at 3 * 100 /
				// 5 = 60; 5 of 5 gives the finish title with 5, auto-cancel, and moves the id to
				// history.
				if (syncAll == syncSuccess) {// 表示结束
					Intent intent = new Intent();
					intent.setClass(mContext, TransManagerActivity.class);
					intent.putExtra("intentType", 1);// 上传列表
					intent.setData(Uri.parse(DatabaseColumns.NetColumns.CONTENT_URI + "/" + id));

					String title = String.format(mContext.getString(R.string.notification_title_format_sync_finish_count), syncAll);
					// A fresh builder stops the ongoing flag and progress bar of the previous
					// build from carrying over into the finished notification.
					mSynNoticationBuilder = new NotificationCompat.Builder(mContext);
					mSynNoticationBuilder.setContentTitle(title)
							.setSmallIcon(resid)
							.setContentIntent(
									PendingIntent.getActivity(mContext, 0,
											intent,
											PendingIntent.FLAG_UPDATE_CURRENT))
							.setTicker(title).setAutoCancel(true);
					mNM.notify((int) id, mSynNoticationBuilder.build());
				}else {
					String title = 
							String.format(mContext.getString(R.string.notification_title_format_sync_progress), syncSuccess, syncAll);
					Intent intent = new Intent();
					intent.setClass(mContext, TransManagerActivity.class);
					intent.putExtra("intentType", 1);// 上传列表
					intent.setData(Uri.parse(DatabaseColumns.NetColumns.CONTENT_URI + "/" + id));

					mSynNoticationBuilder.setContentTitle(title)
							.setSmallIcon(resid)
							.setOngoing(true)
							.setProgress(100, syncSuccess * 100 / syncAll, false)
							.setContentIntent(PendingIntent.getActivity(mContext, 0,intent,PendingIntent.FLAG_UPDATE_CURRENT))
							.setTicker(title).setAutoCancel(false);
				}
				mNM.notify((int) id, mSynNoticationBuilder.build());
			}else {
				NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
				// Transfer ids with no record are skipped but stay in the active map, so they are
				// looked up again on every pass.
				DBItemInfo item = NetManager.getDBItemInfo(id);
				if (item == null)
					continue;
				// 根据类型显示图标问题。
				int resid;
				// Type 1 gets the download icon; in the branches below, type 2 is treated as an
				// upload and any other type as a download.
				if (1 == item.mType)
					resid = android.R.drawable.stat_sys_download;
				else
					resid = android.R.drawable.stat_sys_upload;

				Intent intent;
				String title;
				switch (item.mStatus) {
				case 4:// 完成
					synchronized (mLock) {
						mNotificationsMap.remove(id);// 清除正在处理列表
						mNotificationsList.add(id);// 添加已经完成或者失败的列表
					}
					// A finished download opens the local file through ACTION_VIEW resolved by
					// MIME type; a finished upload opens the item's URI instead.
					intent = new Intent(Intent.ACTION_VIEW);
					title = mContext
							.getString(
									R.string.notification_title_format_download_finish,
									item.mTtitle);
					if (2 == item.mType) {
						intent.setDataAndType(Uri.parse(item.mUri),
								item.mMimeType);
						resid = android.R.drawable.stat_sys_upload_done;
						title = mContext
								.getString(
										R.string.notification_title_format_upload_finish,
										item.mTtitle);
					} else {
						intent.setDataAndType(Uri.fromFile(new File(
								item.mFileName)), item.mMimeType);// 通过mimetype找到能打开的app
						resid = android.R.drawable.stat_sys_download_done;
					}
					builder.setContentTitle(title)
							.setSmallIcon(resid)
							.setContentIntent(
									PendingIntent.getActivity(mContext, 0,
											intent,
											PendingIntent.FLAG_UPDATE_CURRENT))
							.setTicker(title).setAutoCancel(true);
					mNM.notify((int) id, builder.build());
					break;

				case 5:// 失败
					synchronized (mLock) {
						mNotificationsMap.remove(id);// 清除正在处理列表
						mNotificationsList.add(id);// 添加已经完成或者失败的列表
					}
					// A failure opens the transfer list; the intentType extra picks the list, 0
					// for downloads and 1 for uploads.
					intent = new Intent(mContext, TransManagerActivity.class);
					intent.setData(Uri.parse(DatabaseColumns.NetColumns.CONTENT_URI + "/" + id));
					title = mContext
							.getString(
									R.string.notification_title_format_download_failed,
									item.mTtitle);
					intent.putExtra("intentType", 0);// 跳到下载列表
					if (2 == item.mType) {
						title = mContext
								.getString(
										R.string.notification_title_format_upload_failed,
										item.mTtitle);
						intent.putExtra("intentType", 1);// 上传列表
					}
					builder.setContentTitle(title)
							.setSmallIcon(resid)
							.setContentIntent(
									PendingIntent.getActivity(mContext, 0,
											intent,
											PendingIntent.FLAG_UPDATE_CURRENT))
							.setTicker(title).setAutoCancel(true);
					mNM.notify((int) id, builder.build());
					break;

				default:
					intent = new Intent();
					intent.setClass(mContext, TransManagerActivity.class);
					intent.setData(Uri
							.parse(DatabaseColumns.NetColumns.CONTENT_URI
									+ "/" + id));
					if (2 == item.mType) {
						title = mContext.getString(
								R.string.notification_title_format_upload,
								item.mTtitle);
						resid = android.R.drawable.stat_sys_upload;
						intent.putExtra("intentType", 1);// 上传列表
					} else {
						title = mContext.getString(
								R.string.notification_title_format_download,
								item.mTtitle);
						resid = android.R.drawable.stat_sys_download;
						intent.putExtra("intentType", 0);// 跳到下载列表
					}
					String text = null;
					text = Util.getDownloadingText(item.mTotalBytes,item.mCurrentBytes);
					// Status 2 and an unknown total size both show an indeterminate bar; otherwise
					// the percentage is integer math, e.g. 250 of 1000 bytes gives 25.
					if (item.mStatus == 2) {// 如果为打包文件的提示一下
						String titleResumePack = mContext.getString(R.string.tip_is_compressing);
						mProgressNoficationBuilder
								.setContentTitle(title)
								.setContentText(titleResumePack)
								.setProgress(0, 0, true)
								.setSmallIcon(resid)
								.setOngoing(true)
								.setContentIntent(
										PendingIntent.getActivity(mContext, 0,
												intent,
												PendingIntent.FLAG_UPDATE_CURRENT))
								.setAutoCancel(false);
					} else if (item.mTotalBytes == 0) {// 获取不了进度时只能显示动画
						mProgressNoficationBuilder.setContentTitle(title)
								.setContentText(text)
								.setProgress(0, 0, true)
								.setSmallIcon(resid)
								.setOngoing(true)
								.setContentIntent(
										PendingIntent.getActivity(mContext, 0,
												intent,
												PendingIntent.FLAG_UPDATE_CURRENT))
								.setAutoCancel(false);
					} else {
						mProgressNoficationBuilder
								.setContentTitle(title)
								.setContentText(text)
								.setProgress(
										100,
										(int) (item.mCurrentBytes * 100 / item.mTotalBytes),
										false).setSmallIcon(resid)
								.setTicker(title).setOngoing(true)
								.setContentIntent(
										PendingIntent.getActivity(mContext, 0,
												intent,
												PendingIntent.FLAG_UPDATE_CURRENT))
								.setAutoCancel(false);

					}
					mNM.notify((int) id, mProgressNoficationBuilder.build());
				}
			}
			// Clearing the snapshot map does not affect the data array that the loop iterates.
			tempList.clear();
		}

		// History is trimmed after every pass, so finished notifications do not pile up.
		deleteNotifincationMore();
	}

	/**
	 * Only the latest MessageData is kept; a second call before the next update replaces the
	 * first.
	 */
	public void addNotificationMessage(MessageData data) {
		synchronized (mLock) {
			this.mMessageNewData = data;
			Notification notification = new Notification();
			mNotificationsMap.put(MESSAGE_NOTIFICATION_ID, notification);
		}
		DebugFlag.logInfo(LOG_TAG, "add message");

	}
	
	/**
	 * Incrementing and creating the placeholder happen under one lock; createSyncNotification
	 * takes no lock of its own.
	 */
	public void addNotificationSyncCountAll() {
		synchronized (mLock) {
			mSyncCountAll++;
			createSyncNotification();
		}
		DebugFlag.logInfo(LOG_TAG, "add sync");
	}
	
	public void createSyncNotification() {
		// The sync placeholder is added once per batch; repeated calls and a zero counter leave
		// the map unchanged.
		if (mNotificationsMap.containsKey(SYNC_NOTIFICATION_ID) || (mSyncCountAll <= 0))
			return;
		Notification notification = new Notification();
		mNotificationsMap.put(SYNC_NOTIFICATION_ID, notification);
	}
	
	/**
	 * Only counts; the visible progress changes on the next updateNotification.
	 */
	public void addNotificationSyncCountSuccess() {
		synchronized (mLock) {
			mSyncCountSuccess++;
		}
		DebugFlag.logInfo(LOG_TAG, "add sync success");
	}

	/**
	 * 更新其中一条notification
	 */
	public void addNotificationItem(final long id) {
		// put replaces any earlier placeholder for the same id, so each id is listed once.
		synchronized (mLock) {
			Notification notification = new Notification();
			mNotificationsMap.put(id, notification);
		}
		DebugFlag.logInfo(LOG_TAG, "add id is:" + id);
	}

	// 删除历史记录中的超出notification条数的处理
	private void deleteNotifincationMore() {
		synchronized (mLock) {
			// Removes up to size - 1 entries: a history of 4 allows three removals, and a history
			// of 1 removes nothing. Negative ids, missing records and statuses other than 4 or 5
			// stay in the list.
			int delcount = mNotificationsList.size() - 1;
			if (delcount <= 0)
				return;
			int i = 0;
			try {
				Iterator<Long> iterator = mNotificationsList.iterator();
				while (iterator.hasNext()) {
					Long itemId = iterator.next();
					if (itemId < 0)
						continue;
					DBItemInfo item = NetManager.getDBItemInfo(itemId);
					if (item == null)
						continue;
					if ((item.mStatus == 5)
							|| (item.mStatus == 4)) {
						iterator.remove();
						mNM.cancel(itemId.intValue());
						i++;
					}
					if (delcount <= i)
						break;
				}
			} catch (Exception e) {
				// Any exception during trimming is logged and swallowed, leaving the list as it
				// was when the exception happened.
				DebugFlag.logException(LOG_TAG,	"deleteNotifincationMore(): error:" + e.toString());
			}
		}
	}

	@SuppressLint("UseValueOf")
	public void deleteNotifincationItem(final long id) {// 删除某个notification，并删除相关字段。
		synchronized (mLock) {
			mNotificationsMap.remove(new Long(id));
			mNM.cancel((int) id);
			if (id > 0) {
				GKApplication.getInstance().getDownLoadManager().removeTask(id,0);
				GKApplication.getInstance().getUploadManager().removeTask(id,0);
				GKApplication.getInstance().getUploadManager().removeTask(id,1);
			}
		}
		DebugFlag.logInfo(LOG_TAG, "del id is:" + id);
	}

	public void deleteAllNotitication() {// 删除所有，并删除相关字段
		mMessageNewData = null;
		synchronized (mLock) {
			Set<Long> notifyKey = mNotificationsMap.keySet();
			int size = notifyKey.size();
			DebugFlag.logInfo(LOG_TAG, "del all sizie is:" + size);
			Iterator<Long> keyIterator = notifyKey.iterator();
			while (keyIterator.hasNext()) {
				long id = keyIterator.next();
				// Reserved negative ids have no tasks to remove; they are still cleared from the
				// map below.
				if (id < 0)
					continue;
				DebugFlag.logInfo(LOG_TAG, "del all  is : " + id);
				DBItemInfo item = NetManager.getDBItemInfo(id);
				if (item != null) {
					GKApplication.getInstance().getDownLoadManager().removeTask(id,0);
					GKApplication.getInstance().getUploadManager().removeTask(id,0);
					GKApplication.getInstance().getUploadManager().removeTask(id,1);
				}
			}
			mNotificationsMap.clear();
			mNotificationsList.clear();
		}
		// cancelAll removes every notification this app has posted, including the message and sync
		// ones.
		mNM.cancelAll();
	}
	
	/**
	 * Ends the sync batch outright: its id leaves both the map and the history, and both counters
	 * go back to 0.
	 */
	public void deleteSyncNotification() {
		synchronized (mLock) {
			mNotificationsMap.remove(SYNC_NOTIFICATION_ID);
			for (Iterator<Long> iterator = mNotificationsList.iterator(); iterator.hasNext();) {
			    long id = iterator.next();
			    if (id == SYNC_NOTIFICATION_ID) 
			        iterator.remove();      
			}
			mSyncCountAll = 0;
			mSyncCountSuccess = 0;
		}
		this.mNM.cancel((int)SYNC_NOTIFICATION_ID);
	}
}
