/*
 * Receives broadcasts and routes each one by its action string to a single handler, and every
 * handler only writes the intent to the debug log. An intent with no action is dropped. The
 * connectivity check is an if of its own, separate from the chain of app-defined actions, so it is
 * tested for every intent before that chain.
 */
package com.braveto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.braveto.net.UIConstant;
import com.braveto.util.DebugFlag;

public class NetReceiver extends BroadcastReceiver {

	static final String LOG_TAG = "NetReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// An intent with a null or empty action matches nothing, so it returns at once.
		if (TextUtils.isEmpty(action)) {
			return;
		}

		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			onReceiverConnect(intent);
		}
		
		// At most one branch of this else-if chain runs for an action. An action that matches none
		// of them is ignored.
		if (UIConstant.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			onReceiverDownloadComplete(intent);
		} else if (UIConstant.ACTION_ERROR.equals(action)) {
			onReceiverError(intent);
		} else if (UIConstant.ACTION_OPEN.equals(action)) {
			onReceiverOpen(intent);
		} else if (UIConstant.ACTION_SHARE.equals(action)) {
			onReceiverSend(intent);
		} else if (UIConstant.ACTION_UPLOAD_COMPLETE.equals(action)) {
			onReceiverUploadComplete(intent);
		}//gallery
		else if (UIConstant.ACTION_GALLERY.equals(action)) {
			onReceiveGallery(intent);
		}
		else if (UIConstant.ACTION_VERSION_VIEW.equals(action)) {
			onReceiveVersionView(intent);
		}
	}

	/**
	 * Each handler below only logs the received intent under LOG_TAG through DebugFlag.logInfo.
	 */
	public void onReceiverDownloadComplete(Intent intent) {
		DebugFlag.logInfo(LOG_TAG, "onReceiverDownloadComplete intent is:"
				+ intent);
	}

	public void onReceiverError(Intent intent) {
		DebugFlag.logInfo(LOG_TAG, "onReceiverError intent is:" + intent);
	}

	public void onReceiverOpen(Intent intent) {
		DebugFlag.logInfo(LOG_TAG, "onReceiverOpen intent is:" + intent);
	}

	public void onReceiverSend(Intent intent) {
		DebugFlag.logInfo(LOG_TAG, "onReceiverSend intent is:" + intent);
	}

	public void onReceiverUploadComplete(Intent intent) {
		DebugFlag.logInfo(LOG_TAG, "onReceiverUploadComplete intent is:"
				+ intent);
	}

	public void onReceiverConnect(Intent intent) {
		DebugFlag.logInfo(LOG_TAG, "onReceiverConnect intent is:" + intent);
	}

	public void onReceiveGallery(Intent intent){
		DebugFlag.logInfo(LOG_TAG, "onReceiveGallery intent is:" + intent);
	}
	
	public void onReceiveVersionView(Intent intent){
		DebugFlag.logInfo(LOG_TAG, "onReceiveGallery intent is:" + intent);
	}
}
