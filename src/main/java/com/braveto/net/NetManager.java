/*
 * Keeps the content-provider table of download and upload rows and starts their transfers.
 * addDownloadInfo inserts type 1 rows and addUploadInfo inserts type 2 rows, both with status 1,
 * then re-reads the row and hands it to the download or upload manager as a runnable. The transfer
 * side later calls setItemSuccess, setItemError or setItemCanceled, which write status 4, 5 or 6
 * and, for rows whose sync column is 1, push a matching state to SyncManager. Queries and bulk
 * changes over many rows are filtered by the account id from Config, and all queries read the
 * columns listed in PRO_NETMANAGER.
 */
package com.braveto.net;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.braveto.Config;
import com.braveto.GKApplication;
import com.braveto.data.FileData;
import com.braveto.net.DatabaseColumns.NetColumns;
import com.braveto.util.DebugFlag;
import com.braveto.util.Util;
import com.braveto.util.UtilFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class NetManager {
	private static final String LOG_TAG = "NetManager";

	/** Columns selected in queries on the net table. */
	public static final String[] PRO_NETMANAGER = 
	{
		"_id",
		"uri",//1
		"_data",//2
		"lastmodify",//3
		"mimetype",//4
		"status",//5
		"title",//6
		"filehash",//7
		"current",//8
		"total",//9
		"operation",//10
		"mount_id",//11
		"server_path",//12
		"type",//13
		"visible",//14
		"sync",//15
		"account",//16
		"upload_server", // 17
		"upload_session", // 18
		"data_type", // 19
		"file_version"
	};

	/**
	 * Indexes into PRO_NETMANAGER: each must equal its column's position in that array, so adding
	 * or reordering a column means changing both, or cursor reads return the wrong field.
	 */
	public final static int COLUMNS_ID = 0;
	public final static int COLUMNS_URI = 1;
	public final static int COLUMNS_DATA = 2;
	public final static int COLUMNS_LASTMODIFY = 3;
	public final static int COLUMNS_MIMETYPE = 4;
	public final static int COLUMNS_STATUS = 5;
	public final static int COLUMNS_TITLE = 6;
	public final static int COLUMNS_FILEHASH = 7;
	public final static int COLUMNS_CURRENTBYTES = 8;
	public final static int COLUMNS_TOTALBYTES = 9;
	public final static int COLUMNS_OPERATION = 10;
	public final static int COLUMNS_MOUNTID = 11;
	public final static int COLUMNS_SERVERPATH = 12;
	public final static int COLUMNS_TYPE = 13;
	public final static int COLUMNS_VISIBLE = 14;	
	public final static int COLUMNS_SYNC = 15;
	public final static int COLUMNS_ACCOUNT = 16; 
	public final static int COLUMNS_UPLOAD_SERVER = 17;
	public final static int COLUMNS_UPLOAD_SESSION = 18;
	public final static int COLUMNS_DATA_TYPE = 19;
	public final static int COLUMNS_FILE_VERSION = 20;
	
	/**
	 * Returns download rows of the current account whose title equals fileName and whose status is
	 * 1 or 3, oldest _id first; the title is bound as a selection argument and the caller must
	 * close the cursor.
	 */
	public static Cursor getDownloadingItem(Context context, String fileName){
		int accountId = Config.getAccountId(context);
		String where = "account = '" + accountId + "' AND type = 1 AND title = ? AND " + 
    			"(status = 1 OR status = 3)";
        Cursor c = context.getContentResolver().query(NetColumns.CONTENT_URI, PRO_NETMANAGER, where, new String[] { fileName }, "_id");
        return c;
	}
	
	/**
	 * Same filter as getDownloadingItem without the title match, so every download row in status 1
	 * or 3 for the account is returned in _id order.
	 */
	public static Cursor getDownloadingItems(Context context){
		int accountId = Config.getAccountId(context);
		String where = "account = '" + accountId + "' AND type = 1 AND " + 
    			"(status = 1 OR status = 3)";
        Cursor c = context.getContentResolver().query(NetColumns.CONTENT_URI, PRO_NETMANAGER, where, null, "_id");
        return c;
	}
	
	/**
	 * Excludes only status 4, so errored (5) and canceled (6) downloads are still listed along
	 * with active ones.
	 */
	public static Cursor getDownloadCursor(Context context){
		int accountId = Config.getAccountId(context);
		String where = "account = '" + accountId + "' AND type = 1 AND " + 
    			"(status != 4)" ;
        Cursor c = context.getContentResolver().query(NetColumns.CONTENT_URI, PRO_NETMANAGER, where, null, "_id");
        return c;
	}
	
	/**
	 * Only the status column changes; current and total keep their values, so the row's progress
	 * is left as it was.
	 */
	public static void setItemPending(Context context, long id){
		ContentValues values = new ContentValues();
		values.put("status", 1);
		context.getContentResolver().update(ContentUris.withAppendedId(NetColumns.CONTENT_URI, id), values, null, null);
	}

	/**
	 * Marks the row finished with current set to size, then re-reads the row to run follow-up work
	 * that depends on its type and sync flag.
	 */
	public static void setItemSuccess(Context context, long id, long size) {
	    ContentValues values = new ContentValues();
        values.put("current", size);
        values.put("status", 4);
        context.getContentResolver().update(ContentUris.withAppendedId(NetColumns.CONTENT_URI, id), values, null, null);
        // The update above runs first, so this read already sees status 4.
        Cursor cursor = getItemCursor(id);
        if (cursor.moveToFirst()) {
            // finished uploads are copied into the local mount folder
            if (cursor.getInt(NetManager.COLUMNS_TYPE) == 2) {
                String source = cursor.getString(NetManager.COLUMNS_URI);
                int mountId = cursor.getInt(NetManager.COLUMNS_MOUNTID);
                String dest = cursor.getString(NetManager.COLUMNS_TITLE);
                String serverPath = cursor.getString(NetManager.COLUMNS_SERVERPATH);
                // The stored uri is the source and the title becomes the destination name inside
                // the given mount and server path.
                Util.copyFile(context, Uri.parse(source), mountId, dest,
                        serverPath);
            }

            if (cursor.getInt(NetManager.COLUMNS_SYNC) == 1) {
                SyncManager.setSyncInfoStatus(cursor.getString(NetManager.COLUMNS_URI).substring(7),
                        3);
                NotifyManager.getInstance().addNotificationSyncCountSuccess();
            }

        }
        cursor.close();
        
	}

	/**
	 * Writes status 5 and, for synced rows, reports sync state 4 for the same path; progress
	 * columns are left untouched.
	 */
	public static void setItemError(Context context, long id) {
	    ContentValues values = new ContentValues();
		values.put("status", 5);
		context.getContentResolver().update(ContentUris.withAppendedId(NetColumns.CONTENT_URI, id), values, null, null);
		Cursor cursor = getItemCursor(id);
		if (cursor.moveToFirst()) {
            
            if (cursor.getInt(NetManager.COLUMNS_SYNC) == 1) {
                SyncManager.setSyncInfoStatus(cursor.getString(NetManager.COLUMNS_URI).substring(7),
                        4);
            }
        }
		cursor.close();
	}
	
	/**
	 * Resets current to 0 with status 6, and for synced rows reports sync state 1 instead of an
	 * error state.
	 */
	public static void setItemCanceled(Context context, long id){
        ContentValues values = new ContentValues();
        values.put("current", 0);
        values.put("status", 6);
        context.getContentResolver().update(ContentUris.withAppendedId(NetColumns.CONTENT_URI, id), values, null, null);
        
        Cursor cursor = getItemCursor(id);
        if (cursor.moveToFirst()) {
            if (cursor.getInt(NetManager.COLUMNS_SYNC) == 1) {
                String fullpath = cursor.getString(NetManager.COLUMNS_URI).substring(7);
                SyncManager.setSyncInfoStatus(fullpath, 1);
            }
        }
        cursor.close();
	}
	
	/**
	 * Returns without inserting anything when fullpath or filepath is empty. Otherwise it prepares
	 * the local target file, inserts a type 1 row in status 1 with current 0 and total set to
	 * filesize, and queues a DownloadRunnable for the new id.
	 */
	public static void addDownloadInfo(Context context, int mountId, String fullpath, String filehash, long filesize, String filepath, int operation, int dataType,String version) {
		if (TextUtils.isEmpty(fullpath) || TextUtils.isEmpty(filepath)) {
			return;
		}

		File file = new File(filepath);
		// Missing parent folders are created so createNewFile below can succeed.
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}

		// Any existing file at filepath is removed and an empty one created, so the download
		// always starts from zero bytes; an IOException here is only printed and the row is still
		// inserted.
		file.delete();
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		int accountId = Config.getAccountId(context);

		ContentValues values = new ContentValues();
		values.put("mount_id", mountId);
		values.put("uri", fullpath);
		values.put("_data", filepath);
		values.put("title", file.getName());
		values.put("mimetype", GKApplication.getInstance().getFileMimeType(filepath));
		values.put("status", 1);
		values.put("filehash", filehash);
		values.put("current", 0);
		values.put("total", filesize);
		values.put("type", 1);
		values.put("operation", operation);
		values.put("data_type", dataType);
		values.put("file_version",version);
		values.put("account", accountId );
		Uri uri = context.getContentResolver().insert(NetColumns.CONTENT_URI, values);
		
		// The id parsed from the insert uri is used to re-read the full row, so the runnable gets
		// values as stored, including defaults the provider filled in.
		long id = ContentUris.parseId(uri);
		DBItemInfo info = getDBItemInfo(id);
		GKApplication.getInstance().getDownLoadManager().addExecuteTask(id, new DownloadRunnable(context, info), 0);
	}

	/**
	 * Builds a DBItemInfo from the row with this id, reading columns through the COLUMNS_ indexes;
	 * returns null when the query yields no cursor or no row, and closes the cursor in both cases.
	 */
	public static DBItemInfo getDBItemInfo(long id) {
	    Cursor cursor = GKApplication.getInstance().getContentResolver().query(ContentUris.withAppendedId(NetColumns.CONTENT_URI, id), PRO_NETMANAGER, null, null, null);
        DBItemInfo info = null;
        if (cursor != null && cursor.moveToFirst()) {
            info = new DBItemInfo(cursor.getLong(NetManager.COLUMNS_ID), cursor.getString(NetManager.COLUMNS_URI), cursor.getString(NetManager.COLUMNS_DATA), cursor.getString(NetManager.COLUMNS_MIMETYPE), cursor.getString(NetManager.COLUMNS_TITLE), cursor.getInt(NetManager.COLUMNS_STATUS), cursor.getInt(NetManager.COLUMNS_TYPE), cursor.getLong(NetManager.COLUMNS_LASTMODIFY), cursor.getString(NetManager.COLUMNS_FILEHASH), cursor
                    .getLong(NetManager.COLUMNS_CURRENTBYTES), cursor.getLong(NetManager.COLUMNS_TOTALBYTES), cursor.getInt(NetManager.COLUMNS_OPERATION),
                    cursor.getString(NetManager.COLUMNS_SERVERPATH), cursor.getInt(NetManager.COLUMNS_MOUNTID), cursor.getInt(NetManager.COLUMNS_SYNC),
                    cursor.getString(NetManager.COLUMNS_FILE_VERSION));
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        
        return info;
	}
	
	/**
	 * Unfiltered single-row query by id; the caller owns the returned cursor and must close it.
	 */
	public static Cursor getItemCursor(long id){
	    Cursor cursor = GKApplication.getInstance().getContentResolver().query(ContentUris.withAppendedId(NetColumns.CONTENT_URI, id), PRO_NETMANAGER, null, null, null);
	    return cursor;
	}
	
	/**
	 * Finished rows (status 4) are hidden by setting visible to 1, so they stay in the table; any
	 * other status deletes the row. Nothing happens when no row has this id.
	 */
	public static void deleteNetItem(Context context, long id){
	    int sync = 0;
	    int status = 0;
        Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(NetColumns.CONTENT_URI, id), PRO_NETMANAGER, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            sync = cursor.getInt(NetManager.COLUMNS_SYNC);
            status = cursor.getInt(NetManager.COLUMNS_STATUS);
            // The cursor is closed before the update or delete, since sync and status were already
            // copied out.
            cursor.close();
            // finished items are only hidden, others are removed
            if (status == 4) {
                ContentValues values = new ContentValues();
                values.put("visible", 1);
                context.getContentResolver().update(ContentUris.withAppendedId(NetColumns.CONTENT_URI, id), values,
                        null, null);
            } else {
                context.getContentResolver().delete(ContentUris.withAppendedId(NetColumns.CONTENT_URI, id), null, null);
            }
            // Only rows not tied to sync have their notification removed.
            if (sync == 0) {
                NotifyManager.getInstance().deleteNotifincationItem(id);
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
	}
	
	/**
	 * Reads the row, removes or hides it through deleteNetItem, and for uploads (type 2) inserts a
	 * fresh upload row with the same uri, mount, server path and sync flag, which starts a new
	 * task. Downloads are only removed here and not queued again.
	 */
	public static void setItemReload(Context context, long id){
	    Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(NetColumns.CONTENT_URI, id), PRO_NETMANAGER, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            // The row's values were loaded by moveToFirst before this call, and the cursor stays
            // open so they can still be read after the row is gone.
            deleteNetItem(context, id);
            if (cursor.getInt(NetManager.COLUMNS_TYPE) == 2) {
                addUploadInfo(context, Uri.parse(cursor.getString(NetManager.COLUMNS_URI)), cursor.getInt(NetManager.COLUMNS_MOUNTID), 
                        cursor.getString(NetManager.COLUMNS_SERVERPATH), cursor.getInt(NetManager.COLUMNS_SYNC));
            }
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
	}
	
	/**
	 * Sets the local and download flags on each non-folder entry and returns the same list; a null
	 * or empty list is returned unchanged without any query.
	 */
	public static ArrayList<FileData> queryLocalFile(Context context, ArrayList<FileData> datas, int fileOrLibrary) {
		if (datas == null || datas.size() <= 0) {
			return datas;
		}

		int size = datas.size();
		for (int i = 0; i < size; ++i) {
			FileData fileData = datas.get(i);
			// Folders are skipped here and keep their download flag unchanged. Their fullpaths still
			// go into the query below.
			if (fileData.getDir() == 1) {
				continue;
			}

			updateLocal(fileData, fileOrLibrary);
			fileData.setDownload(false);
		}

		StringBuilder sb = new StringBuilder();
		// For three entries the loop yields "?,?,?," and the trailing comma is trimmed to "?,?,?",
		// one placeholder per hashArgs element; the early return above keeps size at least 1, so
		// the list is never empty.
		String[] hashArgs = new String[size];
		for (int i = 0; i < size; ++i) {
			// A null fullpath becomes the string "null" here.
			hashArgs[i] = String.valueOf(datas.get(i).getFullpath());
			sb.append("?");
			sb.append(",");
		}

		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}

		//查询当前用户下载表中的记录，尚未下载完成的文件标记为正在下载。
		int accountId = Config.getAccountId(context);
		String where = "account = '" + accountId + "' AND type = 1 AND uri in (" + sb.toString() + ")";
		// The match is on the uri column against each entry's fullpath, restricted to download
		// rows of the current account.
		Cursor cursor = context.getContentResolver().query(NetColumns.CONTENT_URI, PRO_NETMANAGER, where, hashArgs, "_id");
		
		if (cursor != null && cursor.moveToFirst()) {
			do {
				// Every item whose fullpath matches an unfinished row is flagged, so duplicates in the
				// list are all marked.
				for (int i = 0; i < size; ++i) {
					FileData fileData = datas.get(i);
					// Rows in status 4 never set the flag, so a fully downloaded file keeps the
					// false set in the first loop.
					if (String.valueOf(fileData.getFullpath()).equals(cursor.getString(NetManager.COLUMNS_URI)) && cursor.getInt(NetManager.COLUMNS_STATUS) != 4) {
						fileData.setDownload(true);
					}
				}
			} while (cursor.moveToNext());
			cursor.close();
		} else if (cursor != null) {
			cursor.close();
		}
		
		return datas;
	}
	
	/**
	 * Picks the file path from Config by fileOrLibrary: 0 uses the file path, any other value the
	 * library path.
	 */
	private static void updateLocal(FileData fileData, int fileOrLibrary) {
		File file = null;
		if(fileOrLibrary == 0){
			file = new File(Config.getLocalFilePath(fileData));
		}else{
			file = new File(Config.getLocalLibraryFilePath(fileData));
		}
		
		boolean exit = file.exists();
		long fileLength = file.length();
		long totalSize = fileData.getFilesize();
		DebugFlag.logUI(LOG_TAG, "queryLocalFile(): file.getName() = " + file.getName() +
				", file.exists()" + exit + ", file.length() = " + fileLength +
				", totalSize = " + totalSize);
		// Local is true only when the file exists and its length equals the expected size; a
		// 1024-byte file against a filesize of 2048 counts as not local, and a missing file is
		// never local even when filesize is 0.
		if (file.exists() && (file.length() == fileData.getFilesize())) {
			fileData.setLocal(true);
		}else{
			fileData.setLocal(false);
		}
	}
	
	/**
	 * Deletes every upload row of the current account that is not finished, whatever its status,
	 * without touching running tasks.
	 */
	public static void trimUploadUncompleteItem(Context context) {
	    int accountId = Config.getAccountId(context);
        String where = "account = '" + accountId + "' AND type = 2 AND status != 4";
        context.getContentResolver().delete(NetColumns.CONTENT_URI, where, null);
	}
	
	/**
	 * A null uri is ignored. The display name from UtilFile is stored as both _data and title and
	 * drives the mime type; total starts at 0 and the row is queued on the upload manager with
	 * sync as the third argument.
	 */
	public static void addUploadInfo(Context context, Uri uri, int mountId, String serverPath, int sync) {
		if (uri == null) {
			return;
		}
			
		ContentValues values = new ContentValues();
		values.put("uri", uri.toString());
		String title = UtilFile.getFileName(context, uri);
		values.put("_data", title);
		values.put("mount_id", mountId);
		values.put("server_path", serverPath);
		values.put("title", title);
		values.put("mimetype", GKApplication.getInstance().getFileMimeType(title));
		values.put("status", 1);
		values.put("current", 0);
		values.put("total", 0);
		values.put("type", 2);
		values.put("operation", 0);
		values.put("account", Config.getAccountId(context));
		values.put("sync", sync);
		Uri urinew = context.getContentResolver().insert(NetColumns.CONTENT_URI, values);
		long id = ContentUris.parseId(urinew);
		DBItemInfo info = getDBItemInfo(id);
		GKApplication.getInstance().getUploadManager().addExecuteTask(id, new UploadRunnable(context, info), sync);
	}
	
	/**
	 * Lists all unfinished upload rows of the account, including errored and canceled ones, in _id
	 * order.
	 */
	public static Cursor getUploadCursor(Context context){
		int accountId = Config.getAccountId(context);
		String where = "account = '" + accountId + "' AND type = 2 AND status != 4";
        Cursor c = context.getContentResolver().query(NetColumns.CONTENT_URI, PRO_NETMANAGER, where, null, "_id");
        return c;
	}

	/**
	 * Returns finished rows of both types that have not been hidden; visible 0 means shown, since
	 * deleting a finished item sets it to 1.
	 */
	public static Cursor getCompleteCursor(Context context) {
		int accountId = Config.getAccountId(context);
		String where = "account = '" + accountId + "' AND status = 4 AND visible = 0";
        Cursor c = context.getContentResolver().query(NetColumns.CONTENT_URI, PRO_NETMANAGER, where, null, "_id");
        return c;
	}

	/**
	 * Hides every finished row of the account, downloads and uploads alike, by setting visible to
	 * 1; no rows are deleted.
	 */
	public static final void deleteCompleteItemAll(Context context){
		int accountId = Config.getAccountId(context);
		String where = "account = '" + accountId + "' AND status = 4";

		ContentValues cv = new ContentValues();
		cv.put("visible", 1);
		
		context.getContentResolver().update(NetColumns.CONTENT_URI, cv, where, null);
	}
	
	/**
	 * Looks up download rows by exact uri and data type with no sort order; the fullpath is bound
	 * while dataType is an int placed in the clause.
	 */
	public static final Cursor getSpecialItem(Context context, String fullpath, int dataType) {
	    int accountId = Config.getAccountId(context);
	    
	    String where = "account = '" + accountId + "' AND type= 1 AND " 
	    + "uri = ? AND data_type = " + dataType;
	    
	    Cursor cursor = context.getContentResolver().query(NetColumns.CONTENT_URI, PRO_NETMANAGER, where, new String[] { fullpath }, null);
	    return cursor;
	}
	
	/**
	 * Deletes rather than hides the matching download rows, whatever their status, so finished
	 * ones are removed too.
	 */
	public static final void deleteSpecialItem(Context context, String fullpath, int dataType) {
        int accountId = Config.getAccountId(context);
        String where = "account = '" + accountId + "' AND type = 1 AND " 
        + "uri = ? AND data_type = " + dataType;
        context.getContentResolver().delete(NetColumns.CONTENT_URI, where, new String[] { fullpath });
    }
	
	/**
	 * Counts the account's upload rows in status 1 or 3; returns 0 when the cursor is null or
	 * empty.
	 */
	public static final int numberUploadItem(Context context) {
	    int accountId = Config.getAccountId(context);
        String where = "account = '" + accountId + "' AND type = 2 AND (" 
                + "status = 1 OR status = 3 ) ";
        Cursor cursor = context.getContentResolver().query(NetColumns.CONTENT_URI, PRO_NETMANAGER, where, null, null);
        int number = 0;
        if(cursor!=null && cursor.moveToFirst()){
            number = cursor.getCount();
            cursor.close();
        }else{
            if (cursor != null) {
                cursor.close();
            }
        }
       
        return number;
	}

	/**
	 * Rewrites only the operation column of the row with this id; status and progress are
	 * unchanged.
	 */
	public static void updateOperation(Context context, long id,
			int operation) {
		ContentValues values = new ContentValues();
		values.put("operation", operation);
		context.getContentResolver().update(ContentUris.withAppendedId(NetColumns.CONTENT_URI, id), values, null, null);
	}
	
	
}
