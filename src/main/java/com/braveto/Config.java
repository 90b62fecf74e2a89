/*
 * Keeps the app's persisted settings in one private SharedPreferences file, read through typed
 * getters with fixed defaults and written with synchronous commits. It also builds local file
 * paths under the external storage root, one folder per mount id, and the server URLs. The mount
 * and library ids for those paths come from HttpEngine's user info, and the folder name comes from
 * GKApplication's resources.
 */
package com.braveto;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.braveto.data.FileData;
import com.braveto.data.UserInfoData;
import com.braveto.util.Util;
import com.braveto.util.UtilOffline;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Settings saved in SharedPreferences, local paths under the SD card root and the server URLs.
 */
public class Config {

	/**
	 * Read once, when the class is initialised; every local path below is built from this value.
	 */
	public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getPath();

	/** host[:port], no scheme; the system property braveto.host points it elsewhere. */
	public static String URL_HOST = System.getProperty("braveto.host", "127.0.0.1:8080");
	/** url, token, dateline, rand, sign */
	public static final String URL_OSS_WEBSITE = "http://" + URL_HOST
			+ "/account/sso?url=%s&token=%s&dateline=%s&n=%s&sign=%s";
	public static final String URL_OTHERLOGIN_WEBSITE = "http://" + URL_HOST + "/account/other_login?key=%s";
	public static final String URL_OTHERLOGIN_AUTH_FINISH_WEBSITE = "http://" + URL_HOST + "/account/other_login_finish";
	/**
	 * Unlike the URLs above, this one has no scheme prefix.
	 */
	public static final String URL_QR_SITE = URL_HOST + "/qr/";

	private static final String ROOT_DIR = "BraveTo";
	private static final String PREFS_NAME = "config";

	private static final String KEY_ACCOUNT_ID = "account_id";
	private static final String KEY_ACCOUNT_NAME = "account_name";
	private static final String KEY_ACCOUNT_PASSWORD = "account_password";
	private static final String KEY_KEY = "key";
	private static final String KEY_REFRESH_TOKEN = "refresh_token";
	private static final String KEY_VERSION = "version";
	private static final String KEY_SYNC_STATUS = "sync_status";
	private static final String KEY_SYNC_MOUNT_ID = "sync_mount_id";
	private static final String KEY_SYNC_MOUNT_DIRS = "sync_mount_dirs";
	private static final String KEY_SYNC_CHECK_PREFIX = "sync_check_";
	private static final String KEY_ACCESS_PUSH_MESSAGE = "access_push_message";
	private static final String KEY_RINGTONE = "ringtone";
	private static final String KEY_PASSWORD_LOCK = "password_lock";
	private static final String KEY_PASSWORD_LOCK_PWD = "password_lock_pwd";
	private static final String KEY_CURRENT_LOCK = "current_lock";
	private static final String KEY_SAVE_FLOW = "save_flow";
	private static final String KEY_COMPRESS_UPLOAD = "compress_upload";
	private static final String KEY_PUSH_MESSAGE_COUNT = "push_message_count";
	private static final String KEY_PUSH_BIND_STATE = "push_bind_state";

	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Picks the editor call from the runtime type: Boolean and Integer are stored as such, and
	 * anything else is cast to String. A Long, for example, throws ClassCastException. commit()
	 * writes synchronously before returning.
	 */
	private static void put(Context context, String key, Object value) {
		SharedPreferences.Editor editor = prefs(context).edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else {
			editor.putString(key, (String) value);
		}
		editor.commit();
	}

	// ---- paths ----

	public static String getRootPath() {
		// With a storage root of /mnt/sdcard, for example, this gives /mnt/sdcard/BraveTo.
		return SDCARD_PATH + File.separator + ROOT_DIR;
	}

	public static void createRootPath() {
		new File(getRootPath()).mkdirs();
	}

	public static void createThumbNailPath() {
		new File(UtilOffline.getCachePath() + UtilOffline.CACHE_FILETHUMNAIL).mkdirs();
	}

	public static void createContactsAndGroupPath() {
		new File(UtilOffline.getCachePath() + UtilOffline.CACHEPATH_CONTACTS_AND_GROUP).mkdirs();
	}

	public static void createExtendMenuIconPath() {
		new File(UtilOffline.getCachePath() + UtilOffline.CACHE_EXTENDMENU_ICON).mkdirs();
	}

	/** root/<storage_tab_items[1]>/<mountId>/, the folder UtilDialog.showDialogClearCache wipes. */
	public static String getMountPath(int mountId) {
		// The folder name is the second entry of a resource array, so it follows the device
		// language. An array with fewer than two entries throws.
		String folder = GKApplication.getInstance().getResources().getStringArray(R.array.storage_tab_items)[1];
		// Ends with a separator so a relative file path can be appended. Mount 7 gives
		// root/<folder>/7/.
		return getRootPath() + File.separator + folder + File.separator + mountId + File.separator;
	}

	private static String underMount(int mountId, String fullpath) {
		// A null path is treated as empty, which yields the mount folder itself.
		String path = fullpath == null ? "" : fullpath;
		// Leading slashes are stripped so the join has no doubled separator: "//a/b.txt" becomes
		// "a/b.txt".
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return getMountPath(mountId) + path;
	}

	public static String getLocalFilePath(String fullpath) {
		// Uses the signed-in user's mount id, which is 0 when no user info is held.
		return underMount(HttpEngine.getInstance().getMountId(), fullpath);
	}

	public static String getLocalFilePath(FileData data) {
		return getLocalFilePath(data.getFullpath());
	}

	public static String getLocalLibraryFilePath(FileData data) {
		UserInfoData info = HttpEngine.getInstance().getUserInfoData();
		// Uses the library id rather than the mount id, falling back to 0 with no user info.
		return underMount(info == null ? 0 : info.getLibraryId(), data.getFullpath());
	}

	// ---- account ----

	public static int getAccountId(Context context) {
		return prefs(context).getInt(KEY_ACCOUNT_ID, 0);
	}

	public static void saveAccountId(Context context, int accountId) {
		put(context, KEY_ACCOUNT_ID, accountId);
	}

	public static String getAccountName(Context context) {
		return prefs(context).getString(KEY_ACCOUNT_NAME, "");
	}

	public static String getAccountPassword(Context context) {
		return prefs(context).getString(KEY_ACCOUNT_PASSWORD, "");
	}

	public static void saveAccount(Context context, String name, String md5Password) {
		// Both values go in one commit. The password is stored exactly as passed in.
		SharedPreferences.Editor editor = prefs(context).edit();
		editor.putString(KEY_ACCOUNT_NAME, name);
		editor.putString(KEY_ACCOUNT_PASSWORD, md5Password);
		editor.commit();
	}

	public static String getKey(Context context) {
		return prefs(context).getString(KEY_KEY, "");
	}

	public static void saveKey(Context context, String key) {
		put(context, KEY_KEY, key);
	}

	public static void clearAccount(Context context) {
		// Removes only the sign-in keys, in one commit. Sync, lock and other settings stay.
		prefs(context).edit().remove(KEY_ACCOUNT_NAME).remove(KEY_ACCOUNT_PASSWORD).remove(KEY_KEY)
				.remove(KEY_ACCOUNT_ID).remove(KEY_REFRESH_TOKEN).commit();
	}

	public static String getRefreshToken(Context context) {
		return prefs(context).getString(KEY_REFRESH_TOKEN, "");
	}

	public static void saveRefreshToken(Context context, String refreshToken) {
		put(context, KEY_REFRESH_TOKEN, refreshToken);
	}

	/** Version whose what's-new was last shown. */
	public static String getVersion(Context context) {
		return prefs(context).getString(KEY_VERSION, "");
	}

	public static void saveVersion(Context context) {
		// Stores whatever Util.getVersion reports for the installed app.
		put(context, KEY_VERSION, Util.getVersion(context));
	}

	// ---- sync ----

	public static boolean getSyncStatus(Context context) {
		return prefs(context).getBoolean(KEY_SYNC_STATUS, false);
	}

	public static void saveSyncStatus(Context context, boolean on) {
		put(context, KEY_SYNC_STATUS, on);
	}

	public static int getSyncMountId(Context context) {
		return prefs(context).getInt(KEY_SYNC_MOUNT_ID, 0);
	}

	/** The String argument is always "" at the callers; the folder list is kept by saveSyncMountDirs. */
	public static void saveSyncMount(Context context, int mountId, String unused) {
		put(context, KEY_SYNC_MOUNT_ID, mountId);
	}

	public static String getSyncMountDirs(Context context) {
		return prefs(context).getString(KEY_SYNC_MOUNT_DIRS, "");
	}

	public static void saveSyncMountDirs(Context context, String dirs) {
		put(context, KEY_SYNC_MOUNT_DIRS, dirs);
	}

	public static boolean getSyncMountCheck(Context context, String key) {
		// Keeps one boolean per key under a prefix, so key "photos" is stored as
		// "sync_check_photos".
		return prefs(context).getBoolean(KEY_SYNC_CHECK_PREFIX + key, false);
	}

	public static void saveSyncMountCheck(Context context, String key, boolean checked) {
		put(context, KEY_SYNC_CHECK_PREFIX + key, checked);
	}

	// ---- settings ----

	public static boolean getSettingAccessPushMessage(Context context) {
		// Push messages and ringtone default to on. Every other toggle here defaults to off.
		return prefs(context).getBoolean(KEY_ACCESS_PUSH_MESSAGE, true);
	}

	public static void saveSettiongAcesssPushMessage(Context context, boolean on) {
		put(context, KEY_ACCESS_PUSH_MESSAGE, on);
	}

	public static boolean getSettingRingtone(Context context) {
		return prefs(context).getBoolean(KEY_RINGTONE, true);
	}

	public static void saveSettingRingtone(Context context, boolean on) {
		put(context, KEY_RINGTONE, on);
	}

	public static boolean getSettingPassWordLock(Context context) {
		return prefs(context).getBoolean(KEY_PASSWORD_LOCK, false);
	}

	public static void saveSettingPasswrodLock(Context context, boolean on) {
		put(context, KEY_PASSWORD_LOCK, on);
	}

	/** MD5 of the lock PIN, "" when none. */
	public static String getSettingPasswordLockPwd(Context context) {
		return prefs(context).getString(KEY_PASSWORD_LOCK_PWD, "");
	}

	public static void saveSettingPasswrodLockPwd(Context context, String md5Pin) {
		put(context, KEY_PASSWORD_LOCK_PWD, md5Pin);
	}

	public static boolean getCurrentLockStatus(Context context) {
		return prefs(context).getBoolean(KEY_CURRENT_LOCK, false);
	}

	public static void saveCurrentLockStatus(Context context, boolean locked) {
		put(context, KEY_CURRENT_LOCK, locked);
	}

	public static boolean getCurrentSaveFlowStatus(Context context) {
		return prefs(context).getBoolean(KEY_SAVE_FLOW, false);
	}

	public static void saveCurrentSaveFlowStatus(Context context, boolean on) {
		put(context, KEY_SAVE_FLOW, on);
	}

	public static boolean getCompressUploadStatus(Context context) {
		return prefs(context).getBoolean(KEY_COMPRESS_UPLOAD, false);
	}

	public static void saveCompressUploadStatus(Context context, boolean on) {
		put(context, KEY_COMPRESS_UPLOAD, on);
	}

	public static int getPushMessageCount(Context context) {
		return prefs(context).getInt(KEY_PUSH_MESSAGE_COUNT, 0);
	}

	public static void savePushMessageCount(Context context, int count) {
		put(context, KEY_PUSH_MESSAGE_COUNT, count);
	}

	public static void savePushBindState(Context context, boolean bound) {
		put(context, KEY_PUSH_BIND_STATE, bound);
	}

	// ---- checks ----

	public static boolean isEmail(String text) {
		// Trims before matching, so surrounding spaces are accepted. Null gives false.
		return text != null && EMAIL.matcher(text.trim()).matches();
	}

	/** Placeholder addresses (no real mailbox) for which "send email" is hidden. */
	public static boolean isSpecialEmail(String email) {
		// Anything that fails isEmail, null included, counts as special.
		if (!isEmail(email)) {
			return true;
		}
		// The domain is the text after the first '@', lower-cased before it is compared.
		String domain = email.substring(email.indexOf('@') + 1).toLowerCase();
		return domain.endsWith(".example") || domain.endsWith(".invalid") || domain.equals("localhost");
	}
}
