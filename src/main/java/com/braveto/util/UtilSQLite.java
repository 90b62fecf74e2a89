/*
 * Holds one instance that opens a SQLite file under the root path for each operation and closes it
 * afterwards. openDB creates the file and its sync table on first use. execQuery runs statements;
 * openQuery and openRawQuery return cursors moved to the first row; isTableExists looks up a name
 * in sqlite_master.
 */
package com.braveto.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.braveto.Config;

import java.io.File;

public class UtilSQLite {
	private static final String LOG_TAG = "SQLiteUtil";

	public static final String TABLE_NAME = "sync";
	public static final String SQLITE_MASTER_TABLE = "sqlite_master";

	/**
	 * Computed once when the class loads, so the root path from Config must be usable by then.
	 */
	public static final String DB_NAME = Config.getRootPath() + "/GOKUAI.DB";

	private static UtilSQLite mInstance = new UtilSQLite();

	private UtilSQLite() {
	}

	public static UtilSQLite getInstance() {
		return mInstance;
	}

	private SQLiteDatabase openDB() {
		File mDBFile = new File(DB_NAME);

		SQLiteDatabase mDB = null;
		if (mDBFile.exists()) {
			mDB = SQLiteDatabase.openDatabase(DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
		} else {
			// The sync table is keyed by uripath, so inserting a second row with the same uripath
			// violates the primary key.
			mDB = SQLiteDatabase.openOrCreateDatabase(DB_NAME, null);
			// New database: create the sync table
			String sql = "CREATE TABLE " + TABLE_NAME
					+ "(uripath varchar[500],member_id int,mount_id int,path varchar[50],filedate char[40],"
					+ "filesize bigint,status int,PRIMARY KEY (uripath));";
			mDB.execSQL(sql);
		}
		return mDB;
	}

	/**
	 * Opens an existing database at any given path, without creating the file or the sync table.
	 */
	private SQLiteDatabase openDB(String db_url) {
		SQLiteDatabase mDB = null;
		mDB = SQLiteDatabase.openDatabase(db_url, null, SQLiteDatabase.OPEN_READWRITE);

		return mDB;
	}

	private void closeDB(SQLiteDatabase mDB) {
		mDB.close();
	}

	public boolean deleteDB() {
		File mDBFile = new File(DB_NAME);
		// A missing file counts as success.
		return mDBFile.exists() ? mDBFile.delete() : true;
	}

	/**
	 * 执行SQL语句
	 * 
	 * @param sql
	 */
	public void execQuery(String sql) {
		SQLiteDatabase mDB = null;
		try {
			mDB = openDB();
			mDB.execSQL(sql);
		} catch (Exception e) {
			DebugFlag.logDB(LOG_TAG, "execQuery:" + e.getMessage());
		} finally {
			if (mDB != null && mDB.isOpen()) {
				closeDB(mDB);
			}
		}
	}

	/**
	 * 按照条件查询表
	 * 
	 * @param table
	 * @param selection
	 * @param limit
	 */
	public Cursor openQuery(String table, String selection, String limit) {
		Cursor c = null;
		SQLiteDatabase mDB = null;
		try {
			mDB = openDB();
			// All columns are returned; selection is a raw WHERE clause with no bound arguments,
			// and limit is a row count string such as "1".
			c = mDB.query(table, null, selection, null, null, null, null, limit);
			c.moveToFirst();
		} catch (Exception e) {
			DebugFlag.logDB(LOG_TAG, "openQuery:" + e.getMessage());
		} finally {
			// Runs in every case; c stays null if opening or querying threw.
			if (mDB != null && mDB.isOpen()) {
				closeDB(mDB);
			}
		}
		return c;
	}

	public Cursor openRawQuery(String db_url, String sql, String[] args) {
		Cursor c = null;
		SQLiteDatabase mDB = null;
		try {
			mDB = openDB(db_url);
			c = mDB.rawQuery(sql, args);
			c.moveToFirst();
		} catch (Exception e) {
			DebugFlag.logDB(LOG_TAG, "openRawQuery:" + e.getMessage());
		} finally {
			if (mDB != null && mDB.isOpen()) {
				closeDB(mDB);
			}
		}
		return c;
	}
	
	/**
	 * 判断表是否存在
	 * @param table_name
	 * @return
	 */
	public boolean isTableExists(String table_name) {
		// Single quotes are doubled, so a name like o'x becomes the SQL literal 'o''x'; the clause
		// is used as the selection, with limit "1".
		String sql = "(tbl_name='" + String.valueOf(table_name).replace("'", "''") + "')";

		Cursor mCursor = openQuery(SQLITE_MASTER_TABLE, sql, "1");
		boolean isExists = mCursor != null && mCursor.getCount() > 0;
		if (mCursor != null) {
			mCursor.close();
		}
		return isExists;
	}
}
