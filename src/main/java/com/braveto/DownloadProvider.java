/*
 * Exposes the netinfo and account SQLite tables through a content provider under the authority
 * "braveto". Query, insert, update and delete all run the incoming URI through one shared static
 * UriMatcher to pick a table. For item URIs that end in a numeric id, they add an "_id = n" clause
 * to the caller's selection. Every operation uses the DatabaseHelper instance opened in onCreate.
 * Each write notifies observers of the request URI, and each query cursor registers for
 * notifications on that URI. Netinfo rows get a lastmodify timestamp on insert and update when the
 * caller leaves it out.
 */
package com.braveto;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.braveto.net.DatabaseColumns;
import com.braveto.net.DatabaseHelper;

//数据库访问
public class DownloadProvider extends ContentProvider {

    public static final String NAME = "braveto.db";
    public static final int VERSION = 4;
    static final String LOG_TAG = "ContentProviderEx";

    /**
     * Match codes only need to be distinct from each other and from UriMatcher.NO_MATCH (-1); they
     * are compared in the switch statements below.
     */
    private static final int MATCH_NET = 27;
    private static final int MATCH_NET_ITEM = 28;

    private static final int MATCH_ACCOUNT = 1;
    private static final int MATCH_ACCOUNT_ITEM = 2;

    private static final UriMatcher mUriMatcher;

    private DatabaseHelper mOpenHelper;

    static {
        // With NO_MATCH as the root code, any URI not registered below matches -1 and falls to the
        // default branch, which throws UnsupportedOperationException.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);


        //net
        mUriMatcher.addURI("braveto", "netinfo", MATCH_NET);
        // "#" matches only a numeric segment, so "netinfo/7" maps to MATCH_NET_ITEM, while
        // "netinfo/abc" matches nothing.
        mUriMatcher.addURI("braveto", "netinfo/#", MATCH_NET_ITEM);
        //account
        mUriMatcher.addURI("braveto", "account", MATCH_ACCOUNT);
        mUriMatcher.addURI("braveto", "account/#", MATCH_ACCOUNT_ITEM);

    }

    @Override
    public boolean onCreate() {
        try {
            mOpenHelper = DatabaseHelper.getInstance(getContext());
            // Opening the writable database here creates or upgrades the schema at startup; on
            // SQLiteException the helper is closed and the field is set to null.
            mOpenHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            e.printStackTrace();
            if (null != mOpenHelper) {
                mOpenHelper.close();
                mOpenHelper = null;
            }
        }

        // Returning true reports the provider as loaded whether or not the open above succeeded.
        return true;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int match = mUriMatcher.match(uri);
        switch (match) {
            //net
            case MATCH_NET:
                count = db.delete("netinfo", where, whereArgs);
                break;
            case MATCH_NET_ITEM:
                // Appends the id to the caller's clause, for example where "name = ?" with URI
                // netinfo/7 gives "name = ? AND _id = 7". A null or empty where gives just "_id =
                // 7", because no " AND " is added for an empty string.
                String appendWhere = "_id = " + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(where)) {
                    where += " AND ";
                }
                if (where == null) {
                    where = appendWhere;
                } else {
                    where += appendWhere;
                }
                count = db.delete("netinfo", where, whereArgs);
                break;
            // account
            case MATCH_ACCOUNT:
                count = db.delete("account", where, whereArgs);
                break;
            case MATCH_ACCOUNT_ITEM:
                appendWhere = "_id = " + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(where)) {
                    where += " AND ";
                }
                if (where == null) {
                    where = appendWhere;
                } else {
                    where += appendWhere;
                }
                count = db.delete("account", where, whereArgs);
                break;
            default:
                // Item URIs and table URIs are the only accepted forms; anything else, including
                // unmatched paths, ends here.
                throw new UnsupportedOperationException("Cannot delete that URI: " + uri);
        }
        // Notifies on the exact request URI, which also reaches observers on the parent table URI
        // that registered with notifyForDescendants set, such as the download service.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {

        long rowId;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int match;
        Uri resultUri;
        match = mUriMatcher.match(uri);
        switch (match) {
            // net
            case MATCH_NET:

                // initialValues is dereferenced here, so a netinfo insert needs non-null values; a
                // caller-supplied lastmodify is kept as is.
                if (!initialValues.containsKey("lastmodify")) {
                    initialValues.put("lastmodify", System.currentTimeMillis());
                }

                // db.insert returns the new row id, or -1 when the row is not inserted; either
                // value is placed in the result URI below.
                rowId = db.insert("netinfo", null, initialValues);
                break;
            // account
            case MATCH_ACCOUNT:
                rowId = db.insert("account", null, initialValues);
                break;
            default:
                throw new UnsupportedOperationException("Cannot insert that URI: " + uri);
        }


        resultUri = match == MATCH_ACCOUNT ? ContentUris.withAppendedId(uri, rowId)
                : Uri.parse(DatabaseColumns.NetColumns.CONTENT_URI + "/" + rowId);
        getContext().getContentResolver().notifyChange(uri, null);

        return resultUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        boolean rawQuery = false;

        int match = mUriMatcher.match(uri);
        switch (match) {
            //net
            case MATCH_NET:
                qb.setTables("netinfo");
                break;
            case MATCH_NET_ITEM:
                // Path segment 1 is the numeric part matched by "#", so netinfo/7 has segments
                // ["netinfo", "7"] and yields "_id = 7". The selection is combined the same way as
                // in delete.
                String appendWhere = "_id = " + uri.getPathSegments().get(1);
                if (!TextUtils.isEmpty(selection)) {
                    selection += " AND ";
                }
                if (selection == null) {
                    selection = appendWhere;
                } else {
                    selection += appendWhere;
                }
                qb.setTables("netinfo");
                break;
            //account
            case MATCH_ACCOUNT:
                qb.setTables("account");
                break;
            case MATCH_ACCOUNT_ITEM:
                appendWhere = "_id = " + uri.getPathSegments().get(1);
                if (!TextUtils.isEmpty(selection)) {
                    selection += " AND ";
                }
                if (selection == null) {
                    selection = appendWhere;
                } else {
                    selection += appendWhere;
                }
                qb.setTables("account");
                break;

            default:
                throw new UnsupportedOperationException("Cannot query that URI: " + uri);
        }

        // The writable handle is used for reads too, through the same helper as the write methods.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        Cursor c;
        if (!rawQuery) {
            // groupBy and having are passed as null, so only the selection, projection and sort
            // order shape the result.
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        } else {
            c = db.rawQuery(selection, selectionArgs);
        }

        // Registering the request URI lets cursor observers re-query when a later write calls
        // notifyChange on that URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int count;

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        String myID;

        int match = mUriMatcher.match(uri);
        switch (match) {
            // net
            case MATCH_NET:
                // In a table-wide netinfo update, every matched row gets the same lastmodify
                // value; values must be non-null here.
                if (!values.containsKey("lastmodify")) {
                    values.put("lastmodify", System.currentTimeMillis());
                }

                count = db.update("netinfo", values, selection, selectionArgs);
                break;
            case MATCH_NET_ITEM:
                // Builds the id clause the same way as the query and delete paths, so an empty
                // selection becomes just "_id = n".
                if (!TextUtils.isEmpty(selection))
                    selection += " AND ";
                myID = uri.getPathSegments().get(1);

                String appendWhere = "_id = " + myID;
                if (selection == null) {
                    selection = appendWhere;
                } else {
                    selection += appendWhere;
                }

                if (!values.containsKey("lastmodify")) {
                    values.put("lastmodify", System.currentTimeMillis());
                }

                count = db.update("netinfo", values, selection, selectionArgs);
                break;
            // account
            case MATCH_ACCOUNT:
                // Account updates notify and return right away with the same effect as the shared
                // tail below; unlike netinfo, no lastmodify is stamped.
                count = db.update("account", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                return count;
            case MATCH_ACCOUNT_ITEM:
                if (!TextUtils.isEmpty(selection))
                    selection += " AND ";
                myID = uri.getPathSegments().get(1);
                appendWhere = "_id = " + myID;
                if (selection == null) {
                    selection = appendWhere;
                } else {
                    selection += appendWhere;
                }

                count = db.update("account", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                return count;

            default:
                throw new UnsupportedOperationException("Cannot update that URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
