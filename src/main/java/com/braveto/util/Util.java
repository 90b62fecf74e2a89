/*
 * Static helpers shared across the app: network and service checks, activity launches that show a
 * toast when no app answers, parsing of gkp and gkp2 links into StorageActivity extras, local
 * copy, move and delete, size and time text, hashing, bitmap decoding and shaping, and thumbnail
 * cache paths. Several helpers take their context from GKApplication.getInstance(), so the
 * application object must exist before they run. The file helpers share resolveTarget and
 * copyRecursive, and the launch helpers share startSafely.
 */
package com.braveto.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.braveto.Config;
import com.braveto.FunctionExtendWebViewActivity;
import com.braveto.GKApplication;
import com.braveto.R;
import com.braveto.StorageActivity;
import com.braveto.net.DatabaseColumns.NetColumns;
import com.braveto.net.NetManager;
import com.braveto.net.NotifyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Util {

	/**
	 * Key used by strEnDecodeXor; changing it makes strings encoded with the old key decode
	 * wrongly.
	 */
	private static final String XOR_KEY = "braveto";
	/**
	 * Longest side, in pixels, that decodeSampledBitmapFromFile aims for; decodeSampled keeps
	 * halving until the image fits.
	 */
	private static final int MAX_DECODE_SIDE = 1280;

	// ---- environment, navigation, intents ----

	public static boolean isNetworkAvailableEx() {
		// Takes the application context, so callers need no Context of their own.
		NetworkInfo info = activeNetwork(GKApplication.getInstance());
		return info != null && info.isConnected();
	}

	public static boolean isNetworkWifi(Context context) {
		NetworkInfo info = activeNetwork(context);
		// True only for a connected Wi-Fi network; a mobile or disconnected network gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service or no active network gives null, which both callers read as offline.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service; each one is matched by its full class
		// name.
		for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
			if (info.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/** Device id for the login key; ANDROID_ID where the IMEI is not readable. */
	@SuppressWarnings("deprecation")
	public static String osIMIE() {
		Context context = GKApplication.getInstance();
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			id = tm == null ? null : tm.getDeviceId();
		} catch (SecurityException e) {
		}
		if (id == null || id.length() == 0) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// "0" is the last resort, so the login key never gets a null id.
		return id == null ? "0" : id;
	}

	/** A null context (no StorageActivity yet) starts from the application in a new task. */
	public static void startActivity(Context context, Class<?> cls) {
		Context ctx = context != null ? context : GKApplication.getInstance();
		Intent intent = new Intent(ctx, cls);
		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK, or Android throws.
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(intent);
	}

	public static void invokeWebBrowser(Context context, String url) {
		startSafely(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), R.string.no_way_to_open_file);
	}

	public static void sendCall(Context context, String phone) {
		startSafely(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)), R.string.no_way_to_open_file);
	}

	public static void sendSms(Context context, String phone) {
		startSafely(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone)), R.string.no_way_to_send_file);
	}

	public static void sendEmail(Context context, String email) {
		startSafely(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)), R.string.no_way_to_send_file);
	}

	/**
	 * Only ActivityNotFoundException becomes a toast; any other failure still propagates to the
	 * caller.
	 */
	private static void startSafely(Context context, Intent intent, int noAppText) {
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, noAppText, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * gkp://&lt;1|2|3|5&gt;?fullpath=..&amp;org_share=..&amp;url=..&amp;sso=1&amp;expires=..&amp;signature=..,
	 * gkp2://&lt;open|goto|save|cooperate&gt;?... (the link may sit inside a longer URL). Hands the
	 * action to the running StorageActivity through onNewIntent.
	 */
	public static void gkpAction(Context context, String gkpUrl) {
		// The first "gkp" anywhere in the text marks the link, so a prefix in front of it is cut
		// off; at index 0, or when it is absent, the string is parsed whole.
		int start = gkpUrl.indexOf("gkp");
		Uri uri = Uri.parse(start > 0 ? gkpUrl.substring(start) : gkpUrl);
		Intent intent = new Intent(context, StorageActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a StorageActivity already on the stack and delivers the
		// intent to its onNewIntent instead of creating another instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		String action = uri.getHost();
		if ("gkp2".equals(uri.getScheme())) {
			intent.putExtra(StorageActivity.EXTRA_GKP2_ACTION_TYPE, action);
		} else {
			try {
				intent.putExtra(StorageActivity.EXTRA_GKP_ACTION_TYPE, Integer.parseInt(action));
			} catch (NumberFormatException e) {
				// A gkp host that is not a number ends the call here, and nothing is started.
				return;
			}
		}
		// fullpath is never null in the extras; the other query values stay null when they are
		// absent.
		intent.putExtra(StorageActivity.EXTRA_FILE_FULLPATH, nonNull(uri.getQueryParameter("fullpath")));
		String orgShare = uri.getQueryParameter("org_share");
		if (orgShare != null) {
			try {
				// A non-numeric org_share leaves that extra unset while the rest of the link still
				// goes through.
				intent.putExtra(StorageActivity.EXTRA_ORG_SHARE, Integer.parseInt(orgShare));
			} catch (NumberFormatException e) {
			}
		}
		intent.putExtra(StorageActivity.EXTRA_GKP_URL, uri.getQueryParameter("url"));
		// SSO is requested only for the exact value "1".
		intent.putExtra(StorageActivity.EXTRA_GKP_IS_NEED_SSO, "1".equals(uri.getQueryParameter("sso")));
		intent.putExtra(StorageActivity.EXTRA_GKP_EXPIRES, uri.getQueryParameter("expires"));
		intent.putExtra(StorageActivity.EXTRA_GKP_SIGNATURE, uri.getQueryParameter("signature"));
		context.startActivity(intent);
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	/** Clears the signed-in state; callers release the engine and show the login afterwards. */
	public static void logOut(Context context) {
		// Clears the stored account first, then the push binding and counter, stops push delivery,
		// and removes offline user data and every shown notification.
		Config.clearAccount(context);
		Config.savePushBindState(context, false);
		Config.savePushMessageCount(context, 0);
		PushManager.stopWork(context);
		UtilOffline.delUserInfo();
		NotifyManager.getInstance().deleteAllNotitication();
	}

	public static void createFileQrCode(Context context, String fullpath) {
		Intent intent = new Intent(context, FunctionExtendWebViewActivity.class);
		intent.putExtra(FunctionExtendWebViewActivity.EXTRA_WEBVIEW_TYPE, FunctionExtendWebViewActivity.WEBVIEW_TYPE_SHOWSHAREQR);
		intent.putExtra(FunctionExtendWebViewActivity.EXTRA_WEBVIEW_FULLPATH, fullpath);
		context.startActivity(intent);
	}

	// ---- files and paths ----

	/** Last segment with its leading "/" ("/a/b" gives "/b"); a path without "/" is returned as is. */
	public static String getPathName(String path) {
		// "/a/b" gives lastIndexOf 2 and so "/b". The kept slash lets the result be appended
		// straight onto a parent from getPathPart.
		int i = path.lastIndexOf('/');
		return i < 0 ? path : path.substring(i);
	}

	/** Parent without trailing "/" ("/a/b" gives "/a"); "" when there is no parent. */
	public static String getPathPart(String path) {
		int i = path.lastIndexOf('/');
		return i < 0 ? "" : path.substring(0, i);
	}

	public static String getTargetFolderName(String path) {
		// One trailing "/" is dropped first, so "/a/b/" gives "/b" instead of "/".
		return getPathName(path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
	}

	/** Deletes a file or a whole folder; false when something is left. */
	public static boolean deleteFile(String path) {
		return path != null && deleteRecursive(new File(path));
	}

	private static boolean deleteRecursive(File file) {
		if (!file.exists()) {
			// A path that does not exist counts as already deleted.
			return true;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				// Child results are ignored, but the folder's own delete fails while anything is
				// left inside, so the return value still reports leftovers.
				deleteRecursive(child);
			}
		}
		return file.delete();
	}

	public static boolean renameFile(String localPath, String newName) {
		File src = new File(localPath);
		// The new name stays in the same parent folder; false when the source is missing or
		// renameTo refuses.
		return src.exists() && src.renameTo(new File(src.getParentFile(), newName));
	}

	/** target is a local path, or a bare name in the same folder. */
	public static boolean moveFile(String localPath, String target) {
		File src = new File(localPath);
		if (!src.exists()) {
			return false;
		}
		File dst = resolveTarget(src, target);
		// The parent is created so that renaming or copying into a new folder can succeed.
		dst.getParentFile().mkdirs();
		if (src.renameTo(dst)) {
			return true;
		}
		// renameTo can fail, for example across storage volumes; the source is then copied, and
		// deleted only when every file copied.
		return copyRecursive(src, dst) && deleteRecursive(src);
	}

	public static boolean copyFile(String localPath, String target) {
		File src = new File(localPath);
		if (!src.exists()) {
			return false;
		}
		File dst = resolveTarget(src, target);
		try {
			// Equal canonical paths mean source and target are one file, so nothing is copied and
			// the call reports success.
			if (src.getCanonicalPath().equals(dst.getCanonicalPath())) {
				return true;
			}
		} catch (IOException e) {
			return false;
		}
		return copyRecursive(src, dst);
	}

	private static File resolveTarget(File src, String target) {
		if (target.endsWith("/")) {
			target = target.substring(0, target.length() - 1);
		}
		File dst = target.startsWith("/") ? new File(target) : new File(src.getParentFile(), target);
		// Example: source "/s/a.txt" with target "b/" becomes "/s/b", and if "/s/b" is a folder
		// the result is "/s/b/a.txt". A folder source is never nested this way, so its target is
		// "/s/b" itself.
		return dst.isDirectory() && !src.isDirectory() ? new File(dst, src.getName()) : dst;
	}

	private static boolean copyRecursive(File src, File dst) {
		if (src.isDirectory()) {
			// The mkdirs result is not checked; a failure shows up as failed child copies.
			dst.mkdirs();
			File[] children = src.listFiles();
			boolean ok = true;
			if (children != null) {
				for (File child : children) {
					// The &= keeps copying the remaining children after a failure while the result
					// stays false.
					ok &= copyRecursive(child, new File(dst, child.getName()));
				}
			}
			return ok;
		}
		try {
			return UtilFile.copyStream(new FileInputStream(src), dst);
		} catch (IOException e) {
			return false;
		}
	}

	/** Copies a finished upload into the local folder of its mount: root/&lt;files&gt;/&lt;mountId&gt;/serverPath/title. */
	public static void copyFile(Context context, Uri source, int mountId, String title, String serverPath) {
		// Leading and trailing slashes are stripped: "/docs/sub/" becomes "docs/sub", giving mount
		// root + "docs/sub/" + title.
		String folder = serverPath == null ? "" : serverPath.replaceAll("^/+|/+$", "");
		File dst = new File(Config.getMountPath(mountId) + (folder.length() == 0 ? "" : folder + "/") + title);
		try {
			if ("file".equals(source.getScheme())) {
				File src = new File(source.getPath());
				// A file URI that already points at the target is not copied onto itself.
				if (!src.getCanonicalPath().equals(dst.getCanonicalPath())) {
					UtilFile.copyStream(new FileInputStream(src), dst);
				}
			} else {
				// Any other scheme, such as content, is read through the ContentResolver.
				UtilFile.copyStream(context.getContentResolver().openInputStream(source), dst);
			}
		} catch (Exception e) {
			// Failures are only logged; the caller gets no result.
			DebugFlag.logException("Util", "copyFile(): " + e);
		}
	}

	/**
	 * Queues a download unless one for the same file name is already pending; true when queued.
	 * May run off the UI thread, so the message goes through the application handler.
	 */
	public static boolean dealDownloadFile(Context context, int mountId, String fullpath, String filehash,
			long filesize, String localPath, int operation, String version) {
		// Only the file name of localPath is matched, so files with the same name in different
		// folders count as the same pending download.
		Cursor cursor = NetManager.getDownloadingItem(context, new File(localPath).getName());
		boolean queued = cursor != null && cursor.getCount() > 0;
		if (cursor != null) {
			cursor.close();
		}
		if (queued) {
			Message msg = Message.obtain();
			msg.what = GKApplication.MSG_GLOBAL_ERRORMSG;
			msg.obj = context.getString(R.string.tip_already_added);
			// The error text goes through the application handler instead of being shown here, so
			// this works from a worker thread.
			GKApplication.getInstance().getHandler().sendMessage(msg);
			return false;
		}
		NetManager.addDownloadInfo(context, mountId, fullpath, filehash, filesize, localPath, operation,
				NetColumns.DATA_TYPE_DOWNLOAD_STORAGE, version);
		return true;
	}

	public static String getRealPathFromURI(Uri uri) {
		if ("file".equals(uri.getScheme())) {
			// A file URI already holds the path; other URIs are looked up in the MediaStore DATA
			// column.
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = GKApplication.getInstance().getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Reached when the query finds no row or throws; callers get null in both cases.
		return null;
	}

	/** Stream of the file behind a media URI, or null when it has no readable file. */
	public static InputStream getSysInputStream(Context context, Uri uri) throws IOException {
		String path = getRealPathFromURI(uri);
		if (path == null || !new File(path).canRead()) {
			// Null covers both a missing path and an unreadable file, so callers must check for
			// null as well as catching IOException.
			return null;
		}
		return new FileInputStream(path);
	}

	public static void openLocalFile(Context context, String localPath) {
		File file = new File(localPath);
		openFile(context, Uri.fromFile(file), GKApplication.getInstance().getFileMimeType(file.getName()));
	}

	public static void openFile(Context context, Uri uri, String mimeType) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, mimeType);
		// Lets the chosen app read the URI even when it lacks storage access.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startSafely(context, Intent.createChooser(intent, context.getString(R.string.title_open_file)),
				R.string.no_way_to_open_file);
	}

	/** Shares a file, or every file of a folder. */
	public static void send(Context context, String localPath) {
		File file = new File(localPath);
		Intent intent;
		if (file.isDirectory()) {
			ArrayList<Uri> uris = new ArrayList<Uri>();
			collectFiles(file, uris);
			intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.setType("*/*");
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		} else {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType(GKApplication.getInstance().getFileMimeType(file.getName()));
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		}
		startSafely(context, Intent.createChooser(intent, context.getString(R.string.title_send_file)),
				R.string.no_way_to_send_file);
	}

	private static void collectFiles(File dir, ArrayList<Uri> out) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				collectFiles(child, out);
			} else {
				out.add(Uri.fromFile(child));
			}
		}
	}

	/**
	 * arr must not be null; an empty array gives "".
	 */
	public static String strArrayToString(String[] arr, String sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < arr.length; i++) {
			if (i > 0) {
				sb.append(sep);
			}
			sb.append(arr[i]);
		}
		return sb.toString();
	}

	// ---- formatting and time ----

	public static String formatFileSize(Context context, long bytes) {
		return Formatter.formatFileSize(context, bytes);
	}

	/** "1.2MB/3.4MB"; only the current size while the total is unknown. */
	public static String getDownloadingText(long total, long current) {
		return total > 0 ? sizeText(current) + "/" + sizeText(total) : sizeText(current);
	}

	private static String sizeText(long bytes) {
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		double size = bytes;
		int unit = 0;
		// Example: 1536 bytes divides once to 1.5 and prints "1.5KB"; under 1024 the raw count
		// prints, as "512B". Above TB the loop stops, so larger sizes stay in TB.
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		// Locale.US keeps "." as the decimal mark whatever the device language.
		return unit == 0 ? bytes + units[0] : String.format(Locale.US, "%.1f%s", size, units[unit]);
	}

	/** Unix seconds as local "yyyy-MM-dd HH:mm". */
	public static String formateTime(long seconds) {
		// The 1000L makes the multiplication run in long, so large second values do not overflow.
		return formateTime(seconds * 1000L, "yyyy-MM-dd HH:mm");
	}

	/** Milliseconds in the given SimpleDateFormat pattern. */
	public static String formateTime(long millis, String pattern) {
		// A new SimpleDateFormat is built on each call, since one instance is not thread-safe to
		// share.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
	}

	/** Unix seconds as relative text ("5 minutes ago"). */
	public static String timeago(int seconds) {
		// The int seconds widen to long before multiplying; spans shorter than a minute are still
		// reported in minutes.
		return DateUtils.getRelativeTimeSpanString(seconds * 1000L, System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS).toString();
	}

	public static long getUnixDateline() {
		return System.currentTimeMillis() / 1000;
	}

	/** 0 admin, 1 admin member, 2 member. */
	public static String getMemberTypeText(Context context, int memberType) {
		String[] items = context.getResources().getStringArray(R.array.member_type_items);
		// An index outside the resource array gives "" instead of throwing.
		return memberType >= 0 && memberType < items.length ? items[memberType] : "";
	}

	// ---- hashing and encoding ----

	public static String convert2MD532(String text) {
		try {
			return UtilFile.hex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			// Any digest or encoding failure is rethrown unchecked, so callers need no try block.
			throw new IllegalStateException(e);
		}
	}

	/** XOR with a short ASCII key: applying it twice gives the input back. */
	public static String strEnDecodeXor(String text) {
		if (text == null) {
			return null;
		}
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// Each char is XORed with the key char at i modulo the key length; applying the same
			// step again restores it. The output can contain control characters, so it suits
			// storage, not display.
			chars[i] = (char) (chars[i] ^ XOR_KEY.charAt(i % XOR_KEY.length()));
		}
		return new String(chars);
	}

	/** SSO sign: SHA-1 hex of url + rand + dateline + token. */
	public static String generateSignForOss(String url, int rand, long dateline, String token) {
		// Parts are joined as text with no separator: url "u", rand 7, dateline 100 and token "t"
		// hash the string "u7100t", so the order must match the server's.
		return SHA1.hex_sha1(url + rand + dateline + token);
	}

	// ---- bitmaps, views, thumbnails ----

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 rounds positive values to the nearest pixel: 3dp at density 1.5 is 4.5, plus
		// 0.5 makes 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** Sizes a ListView inside a scrolling parent to show every row, plus extra pixels. */
	public static void autoListViewHeight(ListAdapter adapter, ListView listView, int extra) {
		if (adapter == null) {
			return;
		}
		int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Every row is built fresh with no recycled view, so the cost grows with the row
			// count.
			View item = adapter.getView(i, null, listView);
			item.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		if (params == null) {
			return;
		}
		// Example: three rows of 40px, a 1px divider and extra 10 give 120 + 2 + 10 = 132.
		params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1) + extra;
		listView.setLayoutParams(params);
	}

	public static void setEmptyView(LayoutInflater inflater, ListView listView, int layoutRes) {
		ViewGroup parent = (ViewGroup) listView.getParent();
		View empty = inflater.inflate(layoutRes, parent, false);
		if (parent != null) {
			// The empty view is shown only when it sits in the hierarchy; without a parent it is
			// inflated but never attached.
			parent.addView(empty);
		}
		listView.setEmptyView(empty);
	}

	public static Bitmap drawableBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			// The drawable's own bitmap is returned, not a copy, so recycling it also breaks the
			// drawable.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables without an intrinsic size report -1, so at least 1x1 pixels are used.
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	public static Drawable bitmapDrawable(Bitmap bitmap) {
		return bitmap == null ? null : new BitmapDrawable(GKApplication.getInstance().getResources(), bitmap);
	}

	/** Circle cut from the centre square; border adds a white ring (own avatar). */
	public static Bitmap makeRoundBitmap(Bitmap bitmap, Context context, boolean border) {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
		// The circle is drawn first; SRC_IN then keeps bitmap pixels only where the circle covers.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (bitmap.getWidth() - side) / 2;
		int top = (bitmap.getHeight() - side) / 2;
		// Centre crop: a 200x100 bitmap gives side 100, left 50 and top 0.
		canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side), new Rect(0, 0, side, side), paint);
		if (border) {
			Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
			ring.setStyle(Paint.Style.STROKE);
			ring.setColor(0xFFFFFFFF);
			float stroke = Math.max(1f, side / 32f);
			ring.setStrokeWidth(stroke);
			// The stroke is side/32 but at least 1px, and the radius is reduced by half the stroke
			// so the ring stays inside: side 320 gives stroke 10 and radius 155.
			canvas.drawCircle(side / 2f, side / 2f, side / 2f - stroke / 2, ring);
		}
		return out;
	}

	/** Decodes at most MAX_DECODE_SIDE pixels per side; null when unreadable. */
	public static Bitmap decodeSampledBitmapFromFile(File file) {
		return decodeSampled(file.getPath(), MAX_DECODE_SIDE);
	}

	/** Downsampled local image; the Uri holds a plain path. */
	public static Bitmap getPreview(Uri uri, int maxSide) {
		return decodeSampled(uri.getPath(), maxSide);
	}

	private static Bitmap decodeSampled(String path, int maxSide) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			// The bounds pass leaves outWidth and outHeight unset when the file is not a decodable
			// image.
			return null;
		}
		int sample = 1;
		// Powers of two with integer division: a 4000px side against 1280 tries 4000/2 = 2000,
		// then 4000/4 = 1000, so the sample is 4.
		while (Math.max(options.outWidth, options.outHeight) / sample > maxSide) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		try {
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			// Running out of memory is treated like an unreadable file.
			return null;
		}
	}

	/** PNG for .png paths, JPEG otherwise; an empty path is ignored. */
	public static boolean bitmapToFile(Bitmap bitmap, String path) {
		if (bitmap == null || path == null || path.length() == 0) {
			return false;
		}
		File file = new File(path);
		file.getParentFile().mkdirs();
		Bitmap.CompressFormat format = path.toLowerCase(Locale.US).endsWith(".png") ? Bitmap.CompressFormat.PNG
				: Bitmap.CompressFormat.JPEG;
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Quality 85 affects JPEG only; PNG compression is lossless and ignores it.
			return bitmap.compress(format, 85, out);
		} catch (IOException e) {
			return false;
		} finally {
			UtilFile.closeQuietly(out);
		}
	}

	public static String convertToThumbnailPath(String name) {
		return UtilOffline.getCachePath() + UtilOffline.CACHE_FILETHUMNAIL + name;
	}

	public static String getThumbPathFromImagePath(String localPath) {
		// The SHA-1 of the full path gives a fixed-length name, so the same image always maps to
		// the same thumbnail. The "img_" and "video_" prefixes keep image and video thumbnails for
		// one path apart.
		return convertToThumbnailPath("img_" + SHA1.hex_sha1(localPath) + ".jpg");
	}

	public static String getThumbPathFromVideoPath(String localPath) {
		return convertToThumbnailPath("video_" + SHA1.hex_sha1(localPath) + ".jpg");
	}

	public static void clearUserThumbNail() {
		// Removes the whole contacts-and-group cache folder under the cache path through
		// deleteFile.
		deleteFile(UtilOffline.getCachePath() + UtilOffline.CACHEPATH_CONTACTS_AND_GROUP);
	}
}
