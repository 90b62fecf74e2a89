/*
 * Holds the intent extra keys, negative error codes and broadcast action names of the net package,
 * plus factories that build those broadcasts. Each action is the application's package name plus a
 * suffix, and every intent except the error one carries only the item id.
 */
package com.braveto.net;

import android.content.Intent;

import com.braveto.GKApplication;

public class UIConstant {
    
    public static final String EXTRA_ID = "extra.id";
    
    public static final String EXTRA_TYPE = "extra.type";
    
    public static final String EXTRA_ERROR_CODE = "extra.error_code";

    public static final String EXTRA_ERROR_DES = "extra.error_des";
        
    public static final int ERROR_NET_NO = -1;
    
    public static final int ERROR_NET_TIMEOUT = -2;
    
    public static final int ERROR_STREAM = -3;

    public static final long MIN_PROGRESS_TIME = 1500;

    /**
     * 65536 / 16 = 4096, one sixteenth of the 64K chunk used by UploadRunnable.
     */
    public static final int MIN_PROGRESS_STEP = 65536 / 16;

    /**
     * Read while the class initialises, so GKApplication.getInstance() must already return the
     * application at that point. It is declared above the actions so that they see the name rather
     * than null.
     */
    static final String PACKAGE_NAME = GKApplication.getInstance().getPackageName();

    public static final String ACTION_OPEN = PACKAGE_NAME + ".open";

    public static final String ACTION_SHARE = PACKAGE_NAME + ".share";
    
    public static final String ACTION_DOWNLOAD_COMPLETE = PACKAGE_NAME + ".download";
    
    public static final String ACTION_UPLOAD_COMPLETE = PACKAGE_NAME + ".upload";
    
    public static final String ACTION_VERSION_VIEW = PACKAGE_NAME + ".version_view";

    public static final String ACTION_GALLERY = PACKAGE_NAME + ".gallery";
    
    public static final String ACTION_ERROR = PACKAGE_NAME + ".error";

    /**
     * The id is stored as a long extra, so receivers must read it with getLongExtra; the code and
     * type are stored as ints.
     */
    public static final Intent createErrorIntent(long id, String description, int code, int type) {
        Intent intent = new Intent(ACTION_ERROR);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_ERROR_CODE, code);
        intent.putExtra(EXTRA_ERROR_DES, description);
        intent.putExtra(EXTRA_TYPE, type);
        return intent;
    }

    /**
     * Carries only info.mId; a null info throws NullPointerException when the field is read.
     */
    public static final Intent createDownloadComplete(DBItemInfo info) {
        Intent intent = new Intent(ACTION_DOWNLOAD_COMPLETE);
        intent.putExtra(EXTRA_ID, info.mId);
        return intent;
    }

    public static final Intent createUploadComplete(DBItemInfo info) {
        Intent intent = new Intent(ACTION_UPLOAD_COMPLETE);
        intent.putExtra(EXTRA_ID, info.mId);
        return intent;
    }


    public static final Intent createOpenAfter(DBItemInfo info) {
        Intent intent = new Intent(ACTION_OPEN);
        intent.putExtra(EXTRA_ID, info.mId);
        return intent;
    }

    public static final Intent createShareAfter(DBItemInfo info) {
        Intent intent = new Intent(ACTION_SHARE);
        intent.putExtra(EXTRA_ID, info.mId);
        return intent;
    }
    
    public static final Intent createGalleryAfter(DBItemInfo info) {
        Intent intent = new Intent(ACTION_GALLERY);
        intent.putExtra(EXTRA_ID, info.mId);
        return intent;
    }

    public static final Intent createVersionViewAfter(DBItemInfo info) {
        Intent intent = new Intent(ACTION_VERSION_VIEW);
        intent.putExtra(EXTRA_ID, info.mId);
        return intent;
    }

}
