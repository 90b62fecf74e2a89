/*
 * Reads and writes rows of the account table. The two prefix searches build raw SQL and run it
 * through UtilSQLite directly on the braveto database file, while insert, delete and single-row
 * lookup go through the content resolver at AccountColumns.CONTENT_URI. The COLUMNS_ constants
 * index into the PRO_ACCOUNT projection, so the two must stay in the same order. The search
 * methods return open cursors, which the caller must close.
 */
package com.braveto.net;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.braveto.util.Util;
import com.braveto.util.UtilSQLite;

public class AccountManager {

    /**
     * Positions within PRO_ACCOUNT (0 is _id, 1 is domain, 2 is name); getAccoutColumnById takes
     * one of these as its index.
     */
    public static final int COLUMNS_ID = 0;
    public static final int COLUMNS_DOMAIN = 1;
    public static final int COLUMNS_NAME = 2;
    
    static String[] PRO_ACCOUNT = new String[] {
        DatabaseColumns.AccountColumns._ID,
        DatabaseColumns.AccountColumns.C_DOMAIN,
        DatabaseColumns.AccountColumns.C_NAME
    };
    
    /**
     * Returns one row per distinct domain that starts with the given text. For example, "ex"
     * builds "select distinct _id,domain,name from account where domain like 'ex%' group by
     * domain". An empty or null argument matches only domains that begin with the text "null".
     */
    public static Cursor getAllDomain(Context context, String domain){
        String where = "where";
        String sql = null;
        if (!TextUtils.isEmpty(domain)) {
            // quotes are doubled so the filter stays inside the SQL literal
            where = where + " " + DatabaseColumns.AccountColumns.C_DOMAIN + " like '"+domain.replace("'", "''")+"%'";
        }else{
            where = where + " " + DatabaseColumns.AccountColumns.C_DOMAIN + " like 'null%'";
        }
        sql = "select distinct "+ Util.strArrayToString(PRO_ACCOUNT, ",") +" from " +DatabaseColumns.AccountColumns.TABLE_NAME + " "+where+" group by domain";
        // getDatabasePath("braveto") plus ".db" names the same file that DatabaseHelper opens as
        // "braveto.db".
        Cursor cur = UtilSQLite.getInstance().openRawQuery(context.getDatabasePath("braveto").getPath() + ".db", sql, null);
        return cur;
    }
    
    /**
     * Works the same way as getAllDomain, but filters and groups on the name column instead of
     * domain.
     */
    public static Cursor getAllAccount(Context context, String account){
        String where = "where";
        String sql = null;
        if (!TextUtils.isEmpty(account)) {
            // quotes are doubled so the filter stays inside the SQL literal
            where = where + " " + DatabaseColumns.AccountColumns.C_NAME + " like '"+account.replace("'", "''")+"%'";
        }else{
            where = where + " " + DatabaseColumns.AccountColumns.C_NAME + " like 'null%'";
        }
        sql = "select distinct "+ Util.strArrayToString(PRO_ACCOUNT, ",") +" from " +DatabaseColumns.AccountColumns.TABLE_NAME + " "+where+" group by name";
        Cursor cur = UtilSQLite.getInstance().openRawQuery(context.getDatabasePath("braveto").getPath() + ".db", sql, null);
        return cur;
    }
    
    public final static void deleteItemById(Context context, long _id){
        Uri uri = ContentUris.withAppendedId(DatabaseColumns.AccountColumns.CONTENT_URI, _id);
        context.getContentResolver().delete(uri, null, null);
    }
    
    /**
     * Only the name column is set, so the domain of the new row is left unset.
     */
    public final static void addAccount(Context context, String account){
        ContentValues cv = new ContentValues();
        cv.put(DatabaseColumns.AccountColumns.C_NAME, account);
        context.getContentResolver().insert(DatabaseColumns.AccountColumns.CONTENT_URI, cv);
    }
    
    /**
     * Returns the column at index (one of the COLUMNS_ constants) from the row with that _id, or
     * null when no row matches. The cursor is closed on both branches.
     */
    public final static String getAccoutColumnById(Context context, long _id, int index){
        String ret = null;
        Uri uri = ContentUris.withAppendedId(DatabaseColumns.AccountColumns.CONTENT_URI, _id);
        Cursor cur = context.getContentResolver().query(uri, PRO_ACCOUNT, null, null, null);
        if (cur != null && cur.moveToFirst()) {
            ret = cur.getString(index);
            cur.close();
        }else{
            if (cur != null) {
                cur.close();
            }
        }
        return ret;
    }
    
}
