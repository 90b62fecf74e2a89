/*
 * getInstance hands out one shared helper, built from the first Context it receives.
 * SQLiteOpenHelper calls onCreate when the database file has no schema, and onUpgrade when the
 * stored version is lower than 4. onCreate builds both tables directly at the latest schema, while
 * onUpgrade replays step migrations: 2 to 3 rebuilds the account table, and 3 to 4 adds
 * file_version to netinfo. Each migration catches SQLiteException, so a failing statement doesn't
 * stop the database from opening.
 */
package com.braveto.net;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.braveto.util.DebugFlag;

/**
 * Opens braveto.db at schema version 4 and creates the netinfo and account tables on first use.
 */
public class DatabaseHelper extends SQLiteOpenHelper{

    /**
     * Tag used by the onCreate log line.
     */
    final static String LOG_TAG = "DatabaseHelper";
    public final static boolean FLAG = true;
    /**
     * Cached helper returned by getInstance.
     */
    private static DatabaseHelper instance = null;
    
    /**
     * The context from the first call is kept; contexts passed on later calls are ignored once the
     * instance exists.
     */
    public static DatabaseHelper getInstance(final Context context) {
        if (null == instance) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }
    
    private DatabaseHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Passes a null cursor factory and version 4; when the database is later opened,
     * SQLiteOpenHelper compares this version with the stored one to choose between onCreate and
     * onUpgrade.
     */
    public DatabaseHelper(Context context) {
        this(context, "braveto.db", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DebugFlag.logInfo(LOG_TAG, "onCreate");
        createTable(db);
    }

    /**
     * Dispatches on the exact version pair. From 2 to 4 it runs both steps in order, because each
     * step expects the schema its starting version has. Other pairs run no migration and only log.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        
        if (oldVersion == 3 && newVersion == 4) {  
            onCreateDbVersion3to4(db); 
        }else if (oldVersion == 2 && newVersion == 3) {  
            onCreateDbVersion2to3(db);   
        }else if (oldVersion == 2 && newVersion == 4) {  
            onCreateDbVersion2to3(db);   
            onCreateDbVersion3to4(db); 
        }

        DebugFlag.logInfo(this.getClass().getSimpleName(), "onUpgrade :" + oldVersion + ":" + newVersion);
    }

    /**
     * Adds a nullable TEXT column, so existing rows read NULL for file_version. If the ALTER
     * fails, for example because the column already exists, the stack trace is printed and the
     * upgrade continues.
     */
    void onCreateDbVersion3to4(SQLiteDatabase db){
        try{
            String sql = "ALTER TABLE " +
                         DatabaseColumns.NetColumns.TABLE_NAME
                         +" ADD COLUMN "+
                         DatabaseColumns.INet.C_FILE_VERSION+
                         " TEXT;";
            db.execSQL(sql);
        }catch(SQLiteException e){
            e.printStackTrace();
        }
    }
    
    /**
     * Rebuilds the account table instead of altering it in place, because the new table carries a
     * UNIQUE(domain,name) constraint and SQLite's ALTER TABLE can't add constraints. The steps
     * are: copy rows into an untyped backup table, drop the table, recreate it, copy rows back,
     * then drop the backup.
     */
    void onCreateDbVersion2to3(SQLiteDatabase db){
        try{
            String sql = "CREATE TABLE account_backup" +
                         "("+
                         DatabaseColumns.AccountColumns._ID+","+
                         DatabaseColumns.AccountColumns.C_DOMAIN+","+
                         DatabaseColumns.AccountColumns.C_NAME+","+
                         "account_id"+
                         "); ";
            db.execSQL(sql);
            sql = "INSERT INTO account_backup" +
                  " SELECT " + DatabaseColumns.AccountColumns._ID+","+
                               DatabaseColumns.AccountColumns.C_DOMAIN+","+
                               DatabaseColumns.AccountColumns.C_NAME+","+
                               "account_id"+
                               " FROM "+
                               DatabaseColumns.AccountColumns.TABLE_NAME+
                  "; ";
           // The copy must finish before the drop below, or the account rows would be lost.
           db.execSQL(sql);
           sql = "DROP TABLE " +
                 DatabaseColumns.AccountColumns.TABLE_NAME+
                 "; ";
           db.execSQL(sql);
           // the recreated table drops the account_id column
           sql = "CREATE TABLE " +
                 DatabaseColumns.AccountColumns.TABLE_NAME+
                 "(" +
                 DatabaseColumns.AccountColumns._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
                 DatabaseColumns.AccountColumns.C_DOMAIN+" TEXT, "+
                 DatabaseColumns.AccountColumns.C_NAME+" TEXT, "+
                 " UNIQUE (" +
                 DatabaseColumns.AccountColumns.C_DOMAIN+","+
                 DatabaseColumns.AccountColumns.C_NAME+
                 ") ON CONFLICT REPLACE" +
                 "); ";
           db.execSQL(sql);
           // Copies rows back with their original _id values. Because of ON CONFLICT REPLACE, rows
           // that share a (domain,name) pair collapse to the one inserted last, so two rows with
           // domain "a" and name "b" leave a single row.
           sql = "INSERT INTO "+
                 DatabaseColumns.AccountColumns.TABLE_NAME+
                 " SELECT "+
                 DatabaseColumns.AccountColumns._ID+","+
                 DatabaseColumns.AccountColumns.C_DOMAIN+","+
                 DatabaseColumns.AccountColumns.C_NAME+
                 " FROM account_backup; ";
           db.execSQL(sql);
           // Once the rows have been copied back, the backup table is no longer needed.
           sql = "DROP TABLE account_backup;";
           db.execSQL(sql);
        }catch(SQLiteException e){
        }
    }
    
    /**
     * Creates netinfo and then account; neither table refers to the other, so the order doesn't
     * matter.
     */
    void createTable(SQLiteDatabase db) {
        createTableNetInfo(db);
        createTableAccount(db);
    }
    
    /**
     * uri, _data and account are NOT NULL. Defaults are status 1 (STATUS_PENDING), and 0 for
     * current, operation, visible, sync and data_type. The UNIQUE(uri,_data) ON CONFLICT REPLACE
     * constraint means that inserting a row with an existing uri and _data pair deletes the old
     * row and stores the new one.
     */
    private void createTableNetInfo(SQLiteDatabase db){
        String sql = " CREATE TABLE " + DatabaseColumns.NetColumns.TABLE_NAME + " ( " +
                //ID, 自增长唯一标识符
                DatabaseColumns.NetColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                DatabaseColumns.INet.C_URI + " TEXT NOT NULL, " +
                DatabaseColumns.INet.C_DATA + " TEXT NOT NULL, " +
                DatabaseColumns.INet.C_LASTMODIFY + " INTEGER, " +
                DatabaseColumns.INet.C_MIMETYPE + " TEXT, " +
                DatabaseColumns.INet.C_STATUS + " INTEGER default "+DatabaseColumns.NetColumns.STATUS_PENDING+" ," +
                DatabaseColumns.INet.C_TITLE + " TEXT, "+
                DatabaseColumns.INet.C_FILEHASH+" TEXT, "+
                DatabaseColumns.INet.C_CURRENTBYTES+" INTEGER default 0, " +
                DatabaseColumns.INet.C_TOTALBYTES+" INTEGER, " +
                DatabaseColumns.INet.C_OPERATION+" INTEGER default 0, " +
                DatabaseColumns.INet.C_MOUNTID+" INTEGER, " +
                DatabaseColumns.INet.C_SERVER_PATH+" TEXT, "+
                DatabaseColumns.INet.C_TYPE+" INTEGER, "+
                DatabaseColumns.INet.C_VISIBLE+" INTEGER default "+DatabaseColumns.NetColumns.VISIBLE_YES+", "+
                DatabaseColumns.INet.C_SYNC+" INTEGER default "+DatabaseColumns.NetColumns.SYNC_NO+", "+
                DatabaseColumns.INet.C_ACCOUNT_ID+" TEXT NOT NULL, "+
                DatabaseColumns.INet.C_UPLOAD_SERVER+" TEXT, "+
                DatabaseColumns.INet.C_UPLOAD_SESSION+" TEXT, "+
                DatabaseColumns.INet.C_DATA_TYPE+" INTEGER default "+DatabaseColumns.NetColumns.DATA_TYPE_DOWNLOAD_STORAGE+", "+
                DatabaseColumns.INet.C_FILE_VERSION+" TEXT, "+
                
                " UNIQUE (" +
                DatabaseColumns.INet.C_URI + "," +
                DatabaseColumns.INet.C_DATA +
                ") ON CONFLICT REPLACE" + " ) ";
        db.execSQL(sql);
    }
    
    /**
     * Uses the same columns and UNIQUE(domain,name) ON CONFLICT REPLACE rule as the version 2 to 3
     * rebuild, so new and upgraded databases end up with matching account tables.
     */
    private void createTableAccount(SQLiteDatabase db){
        String sql = " CREATE TABLE " + DatabaseColumns.AccountColumns.TABLE_NAME + " ( " +
                //ID, 自增长唯一标识符
                DatabaseColumns.AccountColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                DatabaseColumns.IAccount.C_DOMAIN + " TEXT, "+
                DatabaseColumns.IAccount.C_NAME + " TEXT, "+//account name
                " UNIQUE (" +
                DatabaseColumns.IAccount.C_DOMAIN + "," +
                DatabaseColumns.IAccount.C_NAME + 
                ") ON CONFLICT REPLACE" + " ) ";
        db.execSQL(sql);
    }
}
