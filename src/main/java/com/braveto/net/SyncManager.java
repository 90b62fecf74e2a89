/*
 * Keeps a SQLite table named sync that records local files to upload, using the status codes 1 to
 * 4, and drives their upload. addSyncFileToDB scans video, image and audio providers in the
 * configured mount directories and passes each file to HttpEngine.uploadSyncFile. addSyncInfo
 * inserts or refreshes one row and counts it into NotifyManager's sync batch. uploadSyncFileFromDB
 * is the pump: while fewer than two uploads run it starts pending rows, first recycling rows in
 * error and stale running rows, and reports the batch finished when nothing is left. Every SQL
 * statement is built by string concatenation, with text values passed through escape.
 */
package com.braveto.net;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.braveto.Config;
import com.braveto.GKApplication;
import com.braveto.HttpEngine;
import com.braveto.data.AudioData;
import com.braveto.data.FileData;
import com.braveto.data.ImageData;
import com.braveto.data.VideoData;
import com.braveto.provider.AbstructProvider;
import com.braveto.provider.AudioProvider;
import com.braveto.provider.ImageProvider;
import com.braveto.provider.VideoProvider;
import com.braveto.util.DebugFlag;
import com.braveto.util.Util;
import com.braveto.util.UtilSQLite;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SyncManager {

	private static final String LOG_TAG = "SyncManager";

	/**
	 * Values of the status column; setSyncInfoToPending and uploadSyncFileFromDB move rows between
	 * them.
	 */
	public static final int STATUS_PENDING = 1;
	public static final int STATUS_RUNNING = 2;
	public static final int STATUS_SUCCESS = 3;
	public static final int STATUS_ERROR   = 4;
	
	/**
	 * Cursor column indexes; these only match if the query returns the table's columns in this
	 * order.
	 */
	public static final int COLUMNS_URIPATH     = 0;
	public static final int COLUMNS_MEMBER_ID   = 1;
	public static final int COLUMNS_MOUNT_ID    = 2;
	public static final int COLUMNS_PATH        = 3;	
	public static final int COLUMNS_FILEDATE    = 4;
	public static final int COLUMNS_FILESIZE    = 5;
	public static final int COLUMNS_STATUS      = 6;
	
	// 转义SQL字符串字面量中的单引号
	private static String escape(String value) {
		// Doubling single quotes keeps a value inside its quoted literal, e.g. it's becomes it''s;
		// a null comes back as null and StringBuilder then appends the text "null".
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * The limit is passed as text, e.g. "2", and caps how many rows the cursor holds.
	 */
	public static Cursor getSyncInfos(int status, String limit) {
		return UtilSQLite.getInstance().openQuery("sync",
				"status" + "=" + status, 
				limit);
	}
	
	public static Cursor getSyncInfo(String uripath) {
		return UtilSQLite.getInstance().openQuery("sync",
				"uriPath" + "='" + escape(uripath) + "'", 
				"1");
	}
	
	/**
	 * Bulk reset used for retrying: every row holding oldStatus becomes pending.
	 */
	public static void setSyncInfoToPending(int oldStatus) {
		StringBuilder sql = new StringBuilder();
		sql.append("update sync set")
		   .append(" status=")
		   .append(STATUS_PENDING)
		   .append(" where ")
		   .append("status='")
		   .append(oldStatus)
		   .append("'");
		UtilSQLite.getInstance().execQuery(sql.toString()); 
	}
	
	public static void setSyncInfoStatus(String uripath, int status) {
		StringBuilder sql = new StringBuilder();
		sql.append("update sync set")
		   .append(" status=")
		   .append(status)
		   .append(" where ")
		   .append("uriPath")
		   .append("='")
		   .append(escape(uripath))
		   .append("'");
		UtilSQLite.getInstance().execQuery(sql.toString());
	}
	
	public static void delSyncInfo(String uripath) {
		StringBuilder sql = new StringBuilder();
		sql.append("delete from sync where ")
		   .append("uriPath")
		   .append("='")
		   .append(escape(uripath))
		   .append("'");
		UtilSQLite.getInstance().execQuery(sql.toString());
	}
	
	public static void delSyncInfoAll() {
		StringBuilder sql = new StringBuilder();
		sql.append("delete from sync");
		UtilSQLite.getInstance().execQuery(sql.toString());
	}
	
	/**
	 * Upsert: if the size changed, all fields are rewritten and reset to pending; if size and date
	 * are unchanged, or no new date is given, it returns early; otherwise it updates. With no row
	 * it inserts a pending row, and a null uripath does nothing.
	 */
	public static void addSyncInfo(int memberId, int mountId, String path, String uripath, 
			String filedate, long filesize) {
		if (uripath != null) {
			Cursor cursor = getSyncInfo(uripath);
			if (cursor != null && cursor.getCount() > 0) {
				long old_filesize = cursor.getLong(SyncManager.COLUMNS_FILESIZE);
				if (old_filesize != filesize) {
					cursor.close();
					// 同步文件
					StringBuilder sql2 = new StringBuilder();
					sql2.append("update sync set ")
					   .append("member_id=")
					   .append(memberId)
					   .append(", mount_id=")
					   .append(mountId)
					   .append(", path='")
					   .append(escape(path))
					   .append("', filedate='")
					   .append(escape(filedate))
					   .append("', filesize=")
					   .append(filesize)
					   .append(", status=")
					   .append(SyncManager.STATUS_PENDING)
					   .append(" where ")
					   .append("uriPath")
					   .append("='")
					   .append(escape(uripath))
					   .append("'");
					UtilSQLite.getInstance().execQuery(sql2.toString()); 
				} else {
					String old_filedate = cursor.getString(SyncManager.COLUMNS_FILEDATE);
					// A null new date with an unchanged size counts as unchanged, so the row is
					// neither updated nor counted.
					if (filedate == null || old_filedate.equals(filedate)) {
						cursor.close();
						return;
					}
					// 同步文件
					cursor.close();
					StringBuilder sql2 = new StringBuilder();
					sql2.append("update sync set ")
					   .append("member_id=")
					   .append(memberId)
					   .append(", mount_id=")
					   .append(mountId)
					   .append(", path='")
					   .append(escape(path))
					   .append("', filedate='")
					   .append(escape(filedate))
					   .append("', filesize=")
					   .append(filesize)
					   .append(", status=")
					   .append(SyncManager.STATUS_PENDING)
					   .append(" where ")
					   .append("uriPath")
					   .append("='")
					   .append(escape(uripath))
					   .append("'");
				    UtilSQLite.getInstance().execQuery(sql2.toString());
				}
			} else {
				if (cursor != null) {
					cursor.close();
				}
				StringBuilder sql = new StringBuilder();
				sql.append("insert into sync (")
				   .append("uripath")
				   .append(",")
				   .append("member_id")
				   .append(",")
				   .append("mount_id")
				   .append(",")
				   .append("path")
				   .append(",")
				   .append("filedate")
				   .append(",")
				   .append("filesize")
				   .append(",")
				   .append("status")
				   .append(") VALUES ('")
				   .append(escape(uripath))
				   .append("',")
				   .append(memberId)
				   .append(",")
				   .append(mountId)
				   .append(",'")
				   .append(escape(path))
				   .append("','")
				   .append(escape(filedate))
				   .append("',")
				   .append(filesize)
				   .append(",")
				   .append(SyncManager.STATUS_PENDING)
				   .append(")");
				UtilSQLite.getInstance().execQuery(sql.toString());
			}
			// Reached only for inserted or changed rows; the first such row in a batch also
			// creates the sync placeholder notification.
			NotifyManager.getInstance().addNotificationSyncCountAll();
		}
	}
	
	public static void addSyncFileToDB() {
		try {
			// 获取参数
			Context context = GKApplication.getInstance();
			// Sync is skipped entirely unless both a positive mount id and at least one directory
			// are configured.
			int mount_id = Config.getSyncMountId(context);
			if (mount_id <= 0)
				return;
			String mount_dirs = Config.getSyncMountDirs(context);
			if (mount_dirs==null || mount_dirs.length()==0)
				return;
			// The mount directories setting is a ":"-separated list handed to each provider.
			String split = ":";
	
			// 获取设置
			if (Config.getSyncMountCheck(context, "SyncMovie")) {
				// 获取影片列表
				AbstructProvider provider = new VideoProvider(context);
				List<?> array = provider.getList(mount_dirs, split);
				if (!array.isEmpty())
				{
					for (Object object : array)
					{
						// 判断要不要停止自动同步
						if (Config.getSyncStatus(context) == false)
							break;
						// 加入同步列表
						VideoData item = (VideoData) object;
						// Strips the SD card root prefix, so each provider path must start with
						// Config.SDCARD_PATH or substring fails and ends the scan.
						String item_path = item.getPath().substring(Config.SDCARD_PATH.length());
						String path_part = Util.getPathPart(item_path);
						HttpEngine.getInstance()
						.uploadSyncFile(mount_id, path_part, 
								item.getPath(), item.getFiledate(),	
								item.getFilesize());
					}
				}
			}
	
			// 获取设置
			if (Config.getSyncMountCheck(context, "SyncImage")) {
				// 获取图片列表
				AbstructProvider provider = new ImageProvider(context);
				List<?> array = provider.getList(mount_dirs, split);
				if (!array.isEmpty())
				{
					for (Object object : array)
					{
						// 判断要不要停止自动同步
						if (Config.getSyncStatus(context) == false)
							break;
						// 加入同步列表
						ImageData item = (ImageData) object;
						String item_path = item.getPath().substring(Config.SDCARD_PATH.length());
						String path_part = Util.getPathPart(item_path);
						HttpEngine.getInstance()
						.uploadSyncFile(mount_id, path_part, 
								item.getPath(), item.getFiledate(),	
								item.getFilesize());
					}
				}
			}
	
			// 获取设置
			if (Config.getSyncMountCheck(context, "SyncMusic")) {
				// 获取音乐列表
				AbstructProvider provider = new AudioProvider(context);
				List<?> array = provider.getList(mount_dirs, split);
				if (!array.isEmpty()) {
					for (Object object : array) {
						// 判断要不要停止自动同步
						if (Config.getSyncStatus(context) == false)
							break;
						// 加入同步列表
						AudioData item = (AudioData) object;
						String item_path = item.getPath().substring(Config.SDCARD_PATH.length());
						String path_part = Util.getPathPart(item_path);
						HttpEngine.getInstance()
						.uploadSyncFile(mount_id, path_part, 
								item.getPath(), item.getFiledate(),	
								item.getFilesize());
					}
				}
			}
		} catch (Exception e) {
			// Any exception ends the whole scan and is only logged.
			DebugFlag.logUI(LOG_TAG, "addSyncFileToDB(): error:" + e.getMessage());
		}
	}
	
	public static void uploadSyncFileFromDB() {
		try {
			// Work starts only while fewer than two uploads run; the pending limit of 2 is not
			// reduced by running uploads, so with one running up to two more can start.
			int number = NetManager.numberUploadItem(GKApplication.getInstance());
			DebugFlag.logUI(LOG_TAG, "uploadSyncFileFromDB(): number:" + number);
			if (number < 2)	{
				Cursor cursor = getSyncInfos(STATUS_PENDING, "2");
				if (cursor != null) {
					// With nothing pending, all rows in error are reset to pending and retried in
					// this same call.
					if (cursor.getCount() == 0) {
						cursor.close();
						cursor = getSyncInfos(STATUS_ERROR, "1");
						if (cursor.getCount() > 0) {
							DebugFlag.logUI(LOG_TAG, "uploadSyncFileFromDB(): STATUS_ERROR to STATUS_PENDING");
							setSyncInfoToPending(STATUS_ERROR);
							cursor.close();
							cursor = getSyncInfos(STATUS_PENDING, "2");
						}
					}
					// 没有正在上传和待上传的文件时，把执行中的记录重置为待上传
					if (number == 0 && cursor.getCount() == 0) {
						cursor.close();
						// Only when no upload is active can a running row be stale, so resetting
						// it here cannot restart a live upload.
						cursor = getSyncInfos(STATUS_RUNNING, "1");
						if (cursor.getCount() > 0) {
							DebugFlag.logUI(LOG_TAG, "uploadSyncFileFromDB(): STATUS_RUNNING to STATUS_PENDING");
							setSyncInfoToPending(STATUS_RUNNING);
							cursor.close();
							cursor = getSyncInfos(STATUS_PENDING, "2");
						}
					}
					
					// No active upload and nothing to start means the batch is done, so the finish
					// notification is posted.
					if (number == 0 && cursor.getCount() == 0) {
						NotifyManager.getInstance().updateSyncNotification();
					} else {
						cursor.moveToFirst();
						while(!cursor.isAfterLast()) {
							String uripath = cursor.getString(SyncManager.COLUMNS_URIPATH);
							File file = new File(uripath);
							// Rows whose file no longer exists are deleted instead of retried.
							if (file.exists()) {
								// 设置为执行中
								setSyncInfoStatus(uripath, STATUS_RUNNING);
								// 获取上传信息
								int mount_id = cursor.getInt(SyncManager.COLUMNS_MOUNT_ID);
								String path = cursor.getString(SyncManager.COLUMNS_PATH); 
								// 上传文件
								HttpEngine.getInstance().uploadFile(mount_id, path, Uri.parse("file://" + uripath), 
										1);
							} else {
								// 删除上传文件记录
								delSyncInfo(uripath);
							}

							cursor.moveToNext();
						}
					}
					cursor.close();
				}
			}
		} catch (Exception e) {
			DebugFlag.logException(LOG_TAG, "uploadSyncFileFromDB(): error:" + e.getMessage());
		}
	}
	
	public static void downloadSyncFileFromServer(ArrayList<FileData> selectFiles) {
		Iterator<FileData> iter = selectFiles.iterator();
		while(iter.hasNext()) {
			FileData fileData = iter.next();
			// The local path is the SD card root, a slash and the server file's full path.
			String fullpath = Config.SDCARD_PATH + "/" + fileData.getFullpath();
			File syncFile = new File(fullpath);
			if (syncFile.exists()) {
				if (fileData.getDir() != 1) {
					fileData.getFilesize();
				}
			} 
		}
	}
}
