package com.braveto.net;

import android.net.Uri;
import android.provider.BaseColumns;

public class DatabaseColumns {

    public static final String AUTHORITY = "braveto";
    
    /**
     * Column names of the netinfo table; C_FILE_VERSION is the column that the version 3 to 4
     * upgrade adds.
     */
    public static interface INet{

        public static final String C_URI = "uri";
        public static final String C_DATA = "_data";
        public static final String C_MIMETYPE = "mimetype";
        public static final String C_STATUS = "status";
        public static final String C_TOTALBYTES = "total";
        public static final String C_CURRENTBYTES = "current";
        public static final String C_TITLE = "title";
        public static final String C_FILEHASH = "filehash";
        public static final String C_OPERATION = "operation";
        public static final String C_SERVER_PATH = "server_path";
        public static final String C_MOUNTID = "mount_id";
        public static final String C_TYPE = "type";
        public static final String C_LASTMODIFY = "lastmodify";
        public static final String C_VISIBLE="visible";
        public static final String C_SYNC="sync";
        public static final String C_ACCOUNT_ID = "account";
        public static final String C_UPLOAD_SERVER = "upload_server";
        public static final String C_UPLOAD_SESSION = "upload_session";
        public static final String C_DATA_TYPE = "data_type";
        public static final String C_FILE_VERSION = "file_version";

    }
    
    public static final class AccountColumns implements IAccount, BaseColumns{
        public static final String TABLE_NAME  = "account";
        public static final Uri CONTENT_URI    = Uri.parse("content://" + DatabaseColumns.AUTHORITY + "/" + TABLE_NAME);
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.netease.account";
        public static final String CONTENT_TYPE_ITEM =
            "vnd.android.cursor.item/vnd.netease.account";
    }
    
    /**
     * Together, domain and name form the UNIQUE key that DatabaseHelper declares for the account
     * table.
     */
    public static interface IAccount{

        public static final String C_DOMAIN = "domain";
        public static final String C_NAME = "name";
    }

    public static final class NetColumns implements INet, BaseColumns{
        /** The table name offering the information. */
        public static final String TABLE_NAME  = "netinfo";
        /** The content:// style URL for this table */
        public static final Uri    CONTENT_URI = Uri
                                                       .parse("content://" + DatabaseColumns.AUTHORITY
                                                               + "/" + TABLE_NAME);

        /** The MIME type of {@link #CONTENT_URI} providing a directory of items. */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.netease.netinfo";

        /** The MIME type of a {@link #CONTENT_URI} sub-directory of a single item. */
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.netease.netinfo";
        
        /**
         * Returns true only for RUNNUNG_NO (2); any other value, including RUNNUNG_YES (1),
         * returns false.
         */
        public static boolean isStatusSuspended(final int status) {
            if(status == RUNNUNG_NO)
                return true;
            else
                return false;
        }
        
        public static boolean isStatusCompleted(final int status) {
            return false;
        }
        
        /**
         * Tests the 2xx range, so 200 and 204 return true while 300 returns false.
         */
        public static boolean isStatusSuccess(final int status) {
            return status >= 200 && status < 300;
        }
        
        /**
         * Tests the 4xx and 5xx ranges, so 404 and 503 return true while 399 and 600 return false.
         */
        public static boolean isStatusError(final int status) {
            return status >= 400 && status < 600;
        }
        
        /** This download is allowed to run. */
        public final static int RUNNUNG_YES = 1;
        /** This download must pause at the first opportunity. */
        public final static int RUNNUNG_NO = 2;
        
        /** This download hasn't started yet */
        public final static int STATUS_PENDING = 1;

        /**
         * Shares the number 2 with RUNNUNG_NO, so a status value alone can't tell which set of
         * constants it came from.
         */
        public final static int STATUS_COMPRESSING = 2;
        
        /** This download has started */
        public final static int STATUS_RUNNING = 3;

        /** This download has successfully completed. */
        public final static int STATUS_SUCCESS = 4;

        /** This download encountered some network error. */
        public final static int STATUS_ERROR = 5;

        /** This download was canceled */
        public final static int STATUS_CANCELED = 6;
        
        /**
         * Values for the type column.
         */
        public final static int TYPE_DOWNLOAD = 1;
        public final static int TYPE_UPLOAD = 2;
        
        /**
         * VISIBLE_YES (0) is the default that DatabaseHelper gives the visible column.
         */
        public final static int VISIBLE_YES = 0;
        public final static int VISIBLE_NO = 1;
        
        /**
         * SYNC_NO (0) is the default for the sync column.
         */
        public final static int SYNC_YES = 1;
        public final static int SYNC_NO = 0;
        
        /**
         * DATA_TYPE_DOWNLOAD_STORAGE (0) is the default for the data_type column.
         */
        public final static int DATA_TYPE_DOWNLOAD_STORAGE = 0;
        public final static int DATA_TYPE_DOWNLOAD_TASK = 1;
        public final static int DATA_TYPE_DOWNLOAD_LIBRARY = 2;
        
        /**
         * OPERATION_NORMAL (0) matches the operation column's default of 0.
         */
        public final static int OPERATION_NORMAL = 0;
        public final static int OPERATION_OPEN = 1;
        public final static int OPERATION_SHARE = 2;
        public final static int OPERATION_GALLERY = 3;
        public final static int OPERATION_VERSION_VIEW = 4;
    }
}
