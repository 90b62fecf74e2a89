/* Stand-in for the Baidu push SDK's PushManager: records whether push work was started; no push server is contacted. */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

	private static boolean sConnected;

	public static void startWork(Context context, int loginType, String apiKey) {
		sConnected = true;
	}

	public static void stopWork(Context context) {
		sConnected = false;
	}

	public static boolean isConnected(Context context) {
		return sConnected;
	}
}
