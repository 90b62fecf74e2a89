/*
 * Static helpers that show toasts, alert dialogs and one shared progress dialog for the app. The
 * static loadingDialog is the only shared state. showDialogLoading replaces it, and
 * dismissLoadingDialog closes and clears it, so at most one is tracked at a time. The exit, logout
 * and loading helpers cast the context to Activity, so they need an Activity context. Logout is a
 * chain: confirming logs the user out, then asks whether to delete local files, and both answers
 * release the engine, open login and finish.
 */
package com.braveto.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import com.braveto.Config;
import com.braveto.FunctionExtendWebViewActivity;
import com.braveto.GKApplication;
import com.braveto.HttpEngine;
import com.braveto.R;
import com.braveto.net.NetManager;

import java.io.File;

public class UtilDialog {

	/**
	 * Holds the most recent progress dialog. A second showDialogLoading closes the first before
	 * replacing it.
	 */
	public static ProgressDialog loadingDialog;

    public static void showSuccess(final Context context, String message){
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Any exception from show is swallowed, so a call with a context that cannot show windows does
     * nothing visible.
     */
    public static void showError(final Context context, String message){
        AlertDialog alterDialog = new AlertDialog.Builder(context)
        .setIcon(R.drawable.ic_dialog)
        .setTitle(R.string.logo_text)
        .setMessage(message)
        .setPositiveButton(R.string.ok, null)
        .setCancelable(false)
        .create();
        alterDialog.setCanceledOnTouchOutside(true);
        try{
            alterDialog.show();
        }catch(Exception e){

        }
    }

    /**
     * Not cancelable, so only the exit button closes it. That button finishes the Activity and
     * then kills the app's process by package name.
     */
    public static void showDialogNoSdcard(final Context context){
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(context);
        localBuilder.setIcon(R.drawable.ic_dialog);
        localBuilder.setTitle(R.string.logo_text);
        localBuilder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                ((Activity) context).finish();
                DebugFlag.logUI(getClass().getName(), "onClick to close Application");
                GKApplication.killApplicationByPackageName(context, context.getPackageName());
            }
        });
        localBuilder.setMessage(R.string.tip_start_no_sdcard);
        AlertDialog localAlertDialog = localBuilder.create();
        localAlertDialog.setCancelable(false);
        try{
            localAlertDialog.show();
        }catch(Exception e){

        }
    }


    /**
     * Same flow as the no-SD-card dialog, with the user-info failure message.
     */
    public static void showGetUserInfoError(final Context context){
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(context);
        localBuilder.setIcon(R.drawable.ic_dialog);
        localBuilder.setTitle(R.string.logo_text);
        localBuilder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                ((Activity) context).finish();
                DebugFlag.logUI(getClass().getName(), "onClick to close Application");
                GKApplication.killApplicationByPackageName(context, context.getPackageName());
            }
        });
        localBuilder.setMessage(R.string.tip_get_user_info_failed);
        AlertDialog localAlertDialog = localBuilder.create();
        localAlertDialog.setCancelable(false);
        try{
            localAlertDialog.show();
        }catch(Exception e){

        }
    }

    public static void showNetDisconnectDialog(final Context context){
        Toast.makeText(context, R.string.tip_net_is_not_available, Toast.LENGTH_LONG).show();
    }

    /**
     * Has no title and no buttons, and is dismissed by touching outside it.
     */
    public static void showNoTitleNoBtnDialog(final Context context, String error){
        AlertDialog alterDialog = new AlertDialog.Builder(context)
        .setMessage(error)
        .create();
        alterDialog.setCanceledOnTouchOutside(true);
        try{
            alterDialog.show();
        }catch(Exception e){

        }
    }

    /**
     * The message switches to the upload warning when NetManager reports more than zero pending
     * uploads. OK releases HttpEngine before finishing and killing the process. Show is not
     * wrapped in a try here, so failures propagate.
     */
    public static void showExitDialog(final Context context){
        int TipMsg = R.string.tip_exit;
        if(NetManager.numberUploadItem(context) > 0){
            TipMsg = R.string.tip_exit_upload;
        }
        new AlertDialog.Builder(context)
        .setIcon(R.drawable.ic_dialog)
        .setTitle(R.string.exit)
        .setMessage(TipMsg)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                HttpEngine.realseEngine();
                ((Activity) context).finish();
                GKApplication.killApplicationByPackageName(context, context.getPackageName());
            }
        }).setNegativeButton(R.string.cancel, null).create().show();
    }

    /**
     * Cancel does nothing. OK logs out first and only then opens the delete-files question.
     */
    public static void showLogoutDialog(final Context context){
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(context);
        localBuilder.setIcon(R.drawable.ic_dialog);
        localBuilder.setTitle(R.string.release);
        localBuilder.setMessage(R.string.tip_release);
        localBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Util.logOut(context);
                UtilDialog.showDeleteLocalFileDialog(context);
            }
        });
        localBuilder.setNegativeButton(R.string.cancel, null);
        localBuilder.create().show();
    }

    /**
     * Not cancelable, so one button must be chosen. Both buttons release the engine, open login
     * and finish, and only OK deletes everything under the root path first.
     */
    public static void showDeleteLocalFileDialog(final Context context){
        new AlertDialog.Builder(context)
        .setIcon(R.drawable.ic_dialog)
        .setTitle(R.string.release)
        .setMessage(R.string.tip_delete_local_file)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Util.deleteFile(Config.getRootPath());
                HttpEngine.realseEngine();
                FunctionExtendWebViewActivity.actionLogin(context);
                ((Activity) context).finish();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                HttpEngine.realseEngine();
                FunctionExtendWebViewActivity.actionLogin(context);
                ((Activity) context).finish();
            }
        }).setCancelable(false).create().show();
    }

    /**
     * The loading dialog is shown first and the confirmation sits on top of it, and both buttons
     * dismiss it. The deletions run in the click handler on the UI thread.
     */
    public static void showDialogClearCache(final Context context, final int mountId){
        UtilDialog.showDialogLoading(context, context.getString(R.string.tip_is_clearing_cache), null);

        // The folder is named by item 1 of storage_tab_items, then the mount id. With mountId 7
        // this gives root/<item 1>/7/.
        final String fileCachePath = Config.getRootPath() + File.separator
                + context.getResources().getStringArray(R.array.storage_tab_items)[1]
                + File.separator + mountId + File.separator;

        final String fileThumbNailPath = UtilOffline.getCachePath()
                + ".thumbnail/";

        final String fileTempCachePath = UtilOffline.getCacheTempPath();

        new AlertDialog.Builder(context)
        .setIcon(R.drawable.ic_dialog)
        .setTitle(R.string.clear_local_cache)
        .setMessage(R.string.tip_clear_local_cache)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Util.deleteFile(fileCachePath);
                Util.deleteFile(fileThumbNailPath);
                Util.deleteFile(fileTempCachePath);
                Util.clearUserThumbNail();
                UtilDialog.dismissLoadingDialog(context);
                UtilDialog.showSuccess(context, context.getString(R.string.tip_clear_cache_success));
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                UtilDialog.dismissLoadingDialog(context);
            }
        }).setCancelable(false).create().show();
    }

    public static void dismissLoadingDialog(Context context) {
        // A null context is a no-op. Otherwise a showing dialog is dismissed and the reference is
        // cleared.
        if (context != null && loadingDialog != null) {
            // Dismiss only runs while the dialog is showing. The reference is cleared either way.
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }

    /**
     * Centred horizontally and moved by a y offset of -300 pixels.
     */
    public static void showTopToast (Context context,String msg){
        Toast toast = Toast.makeText(context,msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_HORIZONTAL,0,-300);
        toast.show();
    }

    /**
     * Same placement as the string version, taking a string resource id.
     */
    public static void showTopToast (Context context,int msg){
        Toast toat = Toast.makeText(context,msg, Toast.LENGTH_SHORT);
        toat.setGravity(Gravity.CENTER_HORIZONTAL,0,-300);
        toat.show();
    }

    /**
     * A null key listener is allowed, as showDialogClearCache passes. When the Activity is
     * finishing, the dialog is still created and stored but not shown, so a later dismiss only
     * clears it. Because it is not cancelable, the back key does not close it.
     */
    public static void showDialogLoading(Context context, String titledMessage, DialogInterface.OnKeyListener onKeyListener) {
        dismissLoadingDialog(context);
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage(titledMessage);
        loadingDialog.setOnKeyListener(onKeyListener);
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCancelable(false);
        if(!((Activity) context).isFinishing()){
            loadingDialog.show();
        }
    }

}
