package com.braveto;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Ends the app's process once its services have been asked to stop.
 */
public class ApplicationClose {

	public static void killApplication(Context context, String packageName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		am.killBackgroundProcesses(packageName);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
