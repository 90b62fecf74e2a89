/*
 * Wraps server calls in one shape: a public method captures its arguments and hands a Job to
 * async. async reports the start, runs the Job on a shared thread pool and posts the result and
 * the end to the UI thread. Each Job calls send, which adds the token header and retries once
 * after a refresh on 401, then parses the reply Bundle with a data class's create. The singleton
 * keeps the token pair, the user info and the last parameters of the listings and the updates log,
 * so later calls can repeat a request with one field changed.
 */
package com.braveto;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushManager;
import com.braveto.data.BaseData;
import com.braveto.data.ContactAndGroupListData;
import com.braveto.data.FavourateListData;
import com.braveto.data.FileData;
import com.braveto.data.FileListData;
import com.braveto.data.FileOperationData;
import com.braveto.data.FilterListData;
import com.braveto.data.LeftExtendDataList;
import com.braveto.data.MemberListData;
import com.braveto.data.OauthData;
import com.braveto.data.RecycleListData;
import com.braveto.data.RelativeShareListData;
import com.braveto.data.RemindListData;
import com.braveto.data.ShareContentData;
import com.braveto.data.ShareMemberListData;
import com.braveto.data.UpdateListData;
import com.braveto.data.UserInfoData;
import com.braveto.data.VersionData;
import com.braveto.data.VersionFileListData;
import com.braveto.net.NetConnection;
import com.braveto.net.NetManager;
import com.braveto.net.SyncManager;
import com.braveto.util.DebugFlag;
import com.braveto.util.Util;
import com.braveto.util.UtilOffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Client of the file server. Asynchronous methods run on a worker thread and report through
 * DataListener on the UI thread: onRequestStart, then onReceivedData(apiId, result, errorId) and
 * onRequestEnd. errorId 1 means no network (no request was sent); otherwise a null result means the
 * server could not be reached or its reply could not be parsed.
 */
public class HttpEngine {
	private static final String LOG_TAG = "HttpEngine";

	/**
	 * These ids are passed back to the listener so one listener can tell replies apart. Lock and
	 * unlock share one endpoint but report different ids.
	 */
	private static final int API_ID_CHECK_VERSION = 0;
	private static final int API_ID_LOGIN = 1;
	private static final int API_ID_USERINFO = 2;
	private static final int API_ID_FILELIST = 10;
	private static final int API_ID_ADDFILE = 11;
	private static final int API_ID_RENAME = 12;
	private static final int API_ID_DELETE = 15;
	private static final int API_ID_FILELOCK = 16;
	private static final int API_ID_FILEUNLOCK = 17;
	private static final int API_ID_BATCH_DELETE = 34;
	private static final int API_ID_BATCH_MOVE = 35;
	private static final int API_ID_BATCH_COPY = 36;
	private static final int API_ID_SEARCH = 37;
	private static final int API_ID_REMIND = 38;
	private static final int API_ID_DISCUSS_LIST = 39;
	private static final int API_ID_FAVORITES_LIST = 42;
	private static final int API_ID_FAVORITES_ADD = 43;
	private static final int API_ID_FAVORITES_DEL = 44;
	private static final int API_ID_FAVORITES_CLEAR = 45;
	private static final int API_ID_UPDATE_FILTER = 48;
	private static final int API_ID_FILEINFO = 50;
	private static final int API_ID_LOGIN_BY_KEY = 51;
	private static final int API_ID_REGISTER = 57;
	private static final int API_ID_LAST_UPDATE = 59;
	private static final int API_ID_RECYCLE_LIST = 60;
	private static final int API_ID_LEFT_EXTEND_MENU = 61;
	private static final int API_ID_PUSH_BIND = 62;
	private static final int API_ID_RECYCLE_RECOVER = 63;
	private static final int API_ID_RECYCLE_CLEAR = 64;
	private static final int API_ID_RECYCLE_DELETE = 65;
	private static final int API_ID_CONTACTS_GROUPS = 67;
	private static final int API_ID_GROUP_MEMBERS = 69;
	private static final int API_ID_RELATIVE_SHARE = 70;
	private static final int API_ID_SHARE_EMAIL = 71;
	private static final int API_ID_GKP_SAVE = 76;
	private static final int API_ID_SHARE_SMS = 78;
	private static final int API_ID_FILE_VERSIONS = 79;
	private static final int API_ID_ORG_FOLDER_CREATE = 81;

	/**
	 * The default page size. more() advances start by the stored request's size.
	 */
	private static final int PAGE_SIZE = 500;

	public interface DataListener {
		void onRequestStart(int apiId);

		void onReceivedData(int apiId, Object obj, int errorId);

		void onRequestEnd(int apiId);
	}

	public interface DownloadListener {
		void onFileDownload(boolean succeed, int errorId);
	}

	/**
	 * Any exception a Job throws is caught in async and becomes a null result.
	 */
	private interface Job {
		Object run() throws Exception;
	}

	/** Parameters of a folder listing, kept so refresh, sort and more can repeat it. */
	private static class ListRequest {
		int mountId;
		String fullpath;
		int start;
		/**
		 * 500 only until getFileListAsync stores the caller's size.
		 */
		int size = PAGE_SIZE;
		String order = "";
		int bool;
	}

	/**
	 * A cached pool starts a thread for each concurrent request and reuses idle ones. Nothing
	 * limits how many run at once, so replies can arrive in any order.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
	/**
	 * Bound to the main looper, so every listener callback posted through it runs on the UI
	 * thread, whatever thread made the call.
	 */
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	private static HttpEngine sInstance;

	/**
	 * volatile because workers write the token pair and user info while other threads read them.
	 */
	private volatile String mToken;
	private volatile String mRefreshToken;
	private volatile UserInfoData mUserInfo;
	/** [0] the file pager, [1] the folder picker. */
	private final ListRequest[] mLists = { new ListRequest(), new ListRequest() };
	/**
	 * Holds only the file pager's last listing that came back with code 200; folder-picker
	 * listings are never stored.
	 */
	private volatile FileListData mLastFileList;
	private long mUpdateDateline;
	private long mUpdateMemberId;
	/**
	 * The updates filter starts at dateline 0, member 0 and act "-1".
	 */
	private String mUpdateAct = "-1";

	public static synchronized HttpEngine getInstance() {
		// getInstance is synchronized, so concurrent first calls still create just one instance.
		if (sInstance == null) {
			sInstance = new HttpEngine();
		}
		return sInstance;
	}

	/** Drops the token, the user info held in memory and the listing state. */
	public static synchronized void realseEngine() {
		// The next getInstance builds a fresh engine. Jobs already running still hold the old
		// instance and write their results into it.
		sInstance = null;
	}

	public String getToken() {
		return mToken;
	}

	/** Exchanges the saved refresh token for a new access token; null on failure. */
	public synchronized String refreshToken() {
		// The in-memory refresh token wins. After a process restart it is null, so the one saved
		// by Config is used instead.
		String refresh = mRefreshToken != null ? mRefreshToken : Config.getRefreshToken(GKApplication.getInstance());
		if (TextUtils.isEmpty(refresh)) {
			return null;
		}
		// oauth itself installs the new tokens on a 200 reply. Here only that case returns the
		// token.
		OauthData data = oauth("grant_type", "refresh_token", "refresh_token", refresh);
		return data != null && data.getCode() == 200 ? data.getToken() : null;
	}

	public UserInfoData getUserInfoData() {
		if (mUserInfo == null) {
			// Loads lazily from the offline cache. If the cache is empty this stays null, and the
			// id getters return 0.
			mUserInfo = UtilOffline.getUserInfoData();
		}
		return mUserInfo;
	}

	public int getMountId() {
		UserInfoData info = getUserInfoData();
		return info == null ? 0 : info.getMountId();
	}

	public int getMemberId() {
		UserInfoData info = getUserInfoData();
		return info == null ? 0 : info.getId();
	}

	public void setFilePath(String fullpath) {
		mLists[0].fullpath = fullpath;
		// Opening another folder restarts paging at the first page.
		mLists[0].start = 0;
	}

	// ---- account ----

	public void loginAsync(final String account, final String password, DataListener l) {
		async(API_ID_LOGIN, l, () -> oauth("grant_type", "password", "username", account, "password", password));
	}

	public void otherMethodToLoginAysnc(final String key, DataListener l) {
		async(API_ID_LOGIN_BY_KEY, l, () -> oauth("grant_type", "key", "key", key));
	}

	/** password is the typed one; the server gets its MD5, the form loginAsync sends. */
	public void registerAsync(final String email, final String password, DataListener l) {
		async(API_ID_REGISTER, l,
				() -> BaseData.create(send("POST", "/m/account/register", "email", email, "password", Util.convert2MD532(password))));
	}

	public void getUserInfoAsync(Context context, DataListener l) {
		async(API_ID_USERINFO, l, () -> {
			UserInfoData data = UserInfoData.create(send("GET", "/m/account/info"));
			// Only a 200 reply replaces the in-memory user info, the offline copy and the saved
			// account id. A failure keeps the previous values.
			if (data != null && data.getCode() == 200) {
				mUserInfo = data;
				UtilOffline.setUserInfoData(data);
				Config.saveAccountId(GKApplication.getInstance(), data.getId());
			}
			return data;
		});
	}

	public void checkVersionAsync(final String appVersion, DataListener l) {
		async(API_ID_CHECK_VERSION, l, () -> VersionData.create(send("GET", "/m/client/version", "version", appVersion)));
	}

	/** Starts push binding; the result arrives as the push service's method_bind broadcast. */
	public void pushBdBindAsyn(Context context) {
		// The key comes from the manifest meta-data. It stays null if the entry is missing or the
		// package lookup fails, and is still passed to startWork.
		String apiKey = null;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				apiKey = info.metaData.getString("api_key");
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		PushManager.startWork(context, 0, apiKey);
	}

	public void pushGkBind(Context context, final String userId, final int type, DataListener l) {
		async(API_ID_PUSH_BIND, l, () -> BaseData.create(send("POST", "/m/push/bind", "user_id", userId, "type", type)));
	}

	public void getLeftExtendedMenuAsyn(Context context, DataListener l) {
		async(API_ID_LEFT_EXTEND_MENU, l, () -> LeftExtendDataList.create(send("GET", "/m/menu/extend")));
	}

	// ---- file listings ----

	public void getFileListAsync(int mountId, String fullpath, int type, boolean folderPicker, int start, int size,
			String order, int bool, Context context, DataListener l) {
		// The pager and the folder picker each keep their own slot. Storing the arguments here is
		// what lets refresh, sort and more repeat them later.
		ListRequest r = mLists[folderPicker ? 1 : 0];
		r.mountId = mountId;
		r.fullpath = fullpath;
		r.start = start;
		r.size = size;
		r.order = order;
		r.bool = bool;
		list(folderPicker, l);
	}

	public void refresh(Context context, DataListener l) {
		// Repeats the stored folder and order from the first page.
		mLists[0].start = 0;
		list(false, l);
	}

	public void sort(String order, Context context, DataListener l) {
		mLists[0].order = order;
		mLists[0].start = 0;
		list(false, l);
	}

	public void more(Context context, boolean folderPicker, DataListener l) {
		ListRequest r = mLists[folderPicker ? 1 : 0];
		// Paging steps by size: start 0 with size 500 becomes 500, then 1000.
		r.start += r.size;
		list(folderPicker, l);
	}

	/** The last listing of the file pager, from memory. */
	public void getFileListCache(DataListener l) {
		// Read once from memory, with no network check. errorId is 0 even when nothing is cached,
		// so the result can be null.
		final FileListData data = mLastFileList;
		onMain(() -> l.onRequestStart(API_ID_FILELIST));
		deliver(API_ID_FILELIST, l, data, 0);
	}

	private void list(final boolean folderPicker, DataListener l) {
		ListRequest r = mLists[folderPicker ? 1 : 0];
		// Copies the slot into locals before the job is queued, so a later call that changes the
		// slot cannot alter a request already in flight.
		final int mountId = r.mountId, start = r.start, size = r.size, bool = r.bool;
		final String fullpath = r.fullpath, order = r.order;
		async(API_ID_FILELIST, l, () -> {
			FileListData data = FileListData.create(send("GET", "/m/file/list", "mount_id", mountId, "fullpath",
					fullpath, "start", start, "size", size, "order", order, "bool", bool), fullpath, start, bool);
			if (!folderPicker && data != null && data.getCode() == 200) {
				mLastFileList = data;
			}
			return data;
		});
	}

	/** Reported against the pager's current folder, which is what the pager compares it with. */
	public void searchAsync(final int mountId, final String keyword, int type, final int start, DataListener l) {
		// The request sends only mount, keyword and paging. The pager's folder and bool are used
		// just to label the result.
		final String fullpath = mLists[0].fullpath;
		final int bool = mLists[0].bool;
		async(API_ID_SEARCH, l, () -> FileListData.create(send("GET", "/m/file/search", "mount_id", mountId,
				"keyword", keyword, "start", start, "size", PAGE_SIZE), fullpath, start, bool));
	}

	// ---- single files ----

	public void getFileInfo(final String fullpath, final int mountId, final String version, DataListener l) {
		async(API_ID_FILEINFO, l, () -> getFileInfoAysn(fullpath, mountId, version));
	}

	/** Synchronous: call it off the UI thread. */
	public FileData getFileInfoAysn(String fullpath, int mountId, String version) {
		// The version parameter is sent only when it is non-empty; otherwise the current file is
		// asked for.
		return FileData.create(TextUtils.isEmpty(version)
				? send("GET", "/m/file/info", "mount_id", mountId, "fullpath", fullpath)
				: send("GET", "/m/file/info", "mount_id", mountId, "fullpath", fullpath, "version", version));
	}

	/** Synchronous: the URL to GET the file's content from (it carries the token), or null. */
	public String getDownloadFileUrl(String fullpath, int mountId, String version) {
		FileData data = getFileInfoAysn(fullpath, mountId, version);
		// Returns null for any reply that is not a 200 and for an unreachable server.
		return data != null && data.getCode() == 200 ? data.getUri() : null;
	}

	/** Synchronous: registers a file or folder (trailing "/", empty hash); says where to upload. */
	public FileOperationData addFile(int mountId, String fullpath, String filehash, long filesize, Context context) {
		return FileOperationData.create(send("POST", "/m/file/add", "mount_id", mountId, "fullpath", fullpath,
				"filehash", filehash, "filesize", filesize));
	}

	public void addFileAsync(final int mountId, final String fullpath, final String filehash, final long filesize,
			DataListener l) {
		async(API_ID_ADDFILE, l, () -> addFile(mountId, fullpath, filehash, filesize, null));
	}

	public void createOrgFolderAsyn(Context context, DataListener l, final String fullpath) {
		final int mountId = getMountId();
		// Uses the same endpoint as addFile, with an empty hash, zero size and org_share 1. The
		// mount id is captured at call time, not when the job runs.
		async(API_ID_ORG_FOLDER_CREATE, l, () -> BaseData.create(send("POST", "/m/file/add", "mount_id", mountId, "fullpath",
				fullpath, "filehash", "", "filesize", 0, "org_share", 1)));
	}

	public void renameFileAsync(final int mountId, final String fullpath, final String newName, final String localPath,
			DataListener l) {
		// operation attaches localPath and the new name to the parsed result.
		async(API_ID_RENAME, l, () -> operation(send("POST", "/m/file/rename", "mount_id", mountId, "fullpath",
				fullpath, "newname", newName), localPath, newName));
	}

	public void deleteFileAsync(final int mountId, final String fullpath, final String filename, final String localPath,
			DataListener l) {
		async(API_ID_DELETE, l, () -> operation(send("POST", "/m/file/delete", "mount_id", mountId, "fullpaths",
				fullpath), localPath, filename));
	}

	public void lockFileAsync(final int mountId, final String fullpath, String filename, final boolean lock,
			DataListener l) {
		// The lock flag picks both the reported apiId and the lock value sent, 1 or 0.
		async(lock ? API_ID_FILELOCK : API_ID_FILEUNLOCK, l, () -> BaseData.create(send("POST", "/m/file/lock", "mount_id",
				mountId, "fullpath", fullpath, "lock", lock ? 1 : 0)));
	}

	// ---- batches: fullpaths is "a|b/|c" ----

	public void batchDeleteFileAsync(final int mountId, final String fullpaths, DataListener l) {
		async(API_ID_BATCH_DELETE, l, () -> batch(send("POST", "/m/file/delete", "mount_id", mountId, "fullpaths",
				fullpaths), fullpaths, null));
	}

	public void batchCopyFileAsync(final int mountId, final String fullpaths, final int targetMountId,
			final String targetPath, DataListener l) {
		async(API_ID_BATCH_COPY, l, () -> batch(send("POST", "/m/file/copy", "mount_id", mountId, "fullpaths",
				fullpaths, "target_mount_id", targetMountId, "target_fullpath", targetPath), fullpaths, targetPath));
	}

	public void batchMoveFileAsync(final int mountId, final String fullpaths, final int targetMountId,
			final String targetPath, DataListener l) {
		async(API_ID_BATCH_MOVE, l, () -> batch(send("POST", "/m/file/move", "mount_id", mountId, "fullpaths",
				fullpaths, "target_mount_id", targetMountId, "target_fullpath", targetPath), fullpaths, targetPath));
	}

	/**
	 * One result per path, all carrying the reply's code. The local path is the downloaded copy;
	 * the name is the file name, or with a target folder the local path of the copy there.
	 */
	private ArrayList<FileOperationData> batch(Bundle reply, String fullpaths, String targetPath) {
		ArrayList<FileOperationData> list = new ArrayList<FileOperationData>();
		// Splits on '|' and skips empty pieces, so "a|b/|" yields "a" and "b/".
		for (String path : fullpaths.split("\\|")) {
			if (path.length() == 0) {
				continue;
			}
			// A folder's trailing slash is cut before Util.getPathName, and any slash left in the
			// result is removed, so "x/b/" is treated as "x/b".
			String name = Util.getPathName(path.endsWith("/") ? path.substring(0, path.length() - 1) : path)
					.replace("/", "");
			if (targetPath != null) {
				// Leading and trailing slashes are trimmed: "/docs/" becomes "docs", and "/"
				// becomes "". An empty target puts the copy's local path at the top of the current
				// mount.
				String folder = targetPath.replaceAll("^/+|/+$", "");
				name = Config.getLocalFilePath(folder.length() == 0 ? name : folder + "/" + name);
			}
			FileOperationData data = operation(reply, Config.getLocalFilePath(path), name);
			// Every entry parses the same reply, so either all entries succeed or the whole batch
			// returns null.
			if (data == null) {
				return null;
			}
			list.add(data);
		}
		return list;
	}

	// ---- recycle bin ----

	public void getRecycleDataListAysn(Context context, final int mountId, String x, final int start, final int size,
			String order, DataListener l) {
		async(API_ID_RECYCLE_LIST, l, () -> RecycleListData.create(send("GET", "/m/recycle/list", "mount_id", mountId,
				"start", start, "size", size)));
	}

	public void batchRecoverAysn(final int mountId, final String fullpaths, DataListener l) {
		async(API_ID_RECYCLE_RECOVER, l, () -> BaseData.create(send("POST", "/m/recycle/recover", "mount_id", mountId,
				"fullpaths", fullpaths)));
	}

	public void batchDeleteCompeleteAysn(final int mountId, final String fullpaths, DataListener l) {
		async(API_ID_RECYCLE_DELETE, l, () -> BaseData.create(send("POST", "/m/recycle/delete", "mount_id", mountId,
				"fullpaths", fullpaths)));
	}

	public void clearRecycleAsysn(final int mountId, DataListener l) {
		async(API_ID_RECYCLE_CLEAR, l, () -> BaseData.create(send("POST", "/m/recycle/clear", "mount_id", mountId)));
	}

	// ---- favourites ----

	public void getFavoritesAsyn(final int mountId, Context context, DataListener l) {
		async(API_ID_FAVORITES_LIST, l, () -> FavourateListData.create(send("GET", "/m/favorites/list", "mount_id",
				mountId)));
	}

	public void addFavoritesAsyn(final int mountId, final String fullpath, DataListener l) {
		async(API_ID_FAVORITES_ADD, l, () -> BaseData.create(send("POST", "/m/favorites/add", "mount_id", mountId, "fullpath",
				fullpath)));
	}

	public void delFavoritesAsyn(final int mountId, final String fullpath, DataListener l) {
		async(API_ID_FAVORITES_DEL, l, () -> BaseData.create(send("POST", "/m/favorites/del", "mount_id", mountId, "fullpath",
				fullpath)));
	}

	public void clearFavoritesAsyn(final int mountId, DataListener l) {
		async(API_ID_FAVORITES_CLEAR, l, () -> BaseData.create(send("POST", "/m/favorites/clear", "mount_id", mountId)));
	}

	// ---- updates log ----

	/** dateline 0 = now; memberId 0 and act "-1" or "" = everyone and every act. */
	public void getLastUpdateAysn(long dateline, long memberId, String act, int page, DataListener l) {
		// The filter is stored first, so later filterActAndMember or filterDate calls keep the
		// fields they do not change.
		mUpdateDateline = dateline;
		mUpdateMemberId = memberId;
		mUpdateAct = act;
		updates(l);
	}

	public void filterActAndMember(String act, int memberId, DataListener l) {
		mUpdateAct = act;
		mUpdateMemberId = memberId;
		updates(l);
	}

	public void filterDate(long dateline, DataListener l) {
		mUpdateDateline = dateline;
		updates(l);
	}

	private void updates(DataListener l) {
		// Copied into locals before the job runs, as list() does, so later filter changes do not
		// alter this request.
		final long dateline = mUpdateDateline, memberId = mUpdateMemberId;
		final String act = mUpdateAct;
		async(API_ID_LAST_UPDATE, l, () -> UpdateListData.create(send("GET", "/m/updates", "dateline", dateline,
				"member_id", memberId, "act", act), dateline));
	}

	public void getUpdateFilterAsyn(Context context, DataListener l) {
		async(API_ID_UPDATE_FILTER, l, () -> FilterListData.create(send("GET", "/m/updates/filter")));
	}

	// ---- contacts, shares, discussions, versions ----

	public void getContactAndGroupsAysn(Context context, DataListener l, final String classId) {
		async(API_ID_CONTACTS_GROUPS, l, () -> {
			// The parsed list is built from the server reply to this class id.
			ContactAndGroupListData data = ContactAndGroupListData.create(send("GET", "/m/contacts", "class_id",
					classId));
			// The contacts page reads the list back from this cache.
			if (data != null && data.getCode() == 200) {
				UtilOffline.setContactAndGroupData(data);
			}
			return data;
		});
	}

	public void getGroupMembersAsyn(Context context, DataListener l, final int groupId) {
		async(API_ID_GROUP_MEMBERS, l, () -> MemberListData.create(send("GET", "/m/group/members", "group_id",
				groupId)));
	}

	public void getRelativeShareAysn(DataListener l, final int memberId) {
		async(API_ID_RELATIVE_SHARE, l, () -> RelativeShareListData.create(send("GET", "/m/member/shares",
				"member_id", memberId)));
	}

	public void getShareEmail(String fullpath, int mountId, DataListener l) {
		shareContent(API_ID_SHARE_EMAIL, "email", fullpath, mountId, l);
	}

	public void getShareMessage(String fullpath, int mountId, DataListener l) {
		shareContent(API_ID_SHARE_SMS, "sms", fullpath, mountId, l);
	}

	private void shareContent(int apiId, final String type, final String fullpath, final int mountId, DataListener l) {
		async(apiId, l, () -> ShareContentData.create(send("GET", "/m/share/content", "mount_id", mountId,
				"fullpath", fullpath, "type", type)));
	}

	public void getDiscussAsyn(final int mountId, final int size, final String fullpath, DataListener l) {
		async(API_ID_DISCUSS_LIST, l, () -> RemindListData.create(send("GET", "/m/discuss/list", "mount_id", mountId,
				"fullpath", fullpath, "size", size)));
	}

	public void remindAsyn(final int mountId, final boolean asTask, final String text, final String members,
			final String fullpath, DataListener l) {
		async(API_ID_REMIND, l, () -> RemindListData.remindCreate(send("POST", "/m/discuss/add", "mount_id", mountId,
				"fullpath", fullpath, "text", text, "members", members, "task", asTask ? 1 : 0)));
	}

	public void getVersionAsyn(Context context, final int mountId, final String fullpath, DataListener l) {
		async(API_ID_FILE_VERSIONS, l, () -> VersionFileListData.create(send("GET", "/m/file/versions", "mount_id",
				mountId, "fullpath", fullpath), fullpath));
	}

	public void gkpSaveFile(final int type, final int mountId, final String fullpath, final String expires,
			final String signature, DataListener l) {
		async(API_ID_GKP_SAVE, l, () -> BaseData.create(send("POST", "/m/gkp/save", "type", type, "mount_id", mountId,
				"fullpath", fullpath, "expires", expires, "signature", signature)));
	}

	// ---- share members (ShareMemberActivity) ----

	public static final int API_ID_SHARE_MEMBERS = 72;
	public static final int API_ID_SHARE_MEMBERS_SET = 73;
	public static final int API_ID_SHARE_MEMBERS_DEL = 74;
	public static final int API_ID_SHARE_CANCEL = 75;
	public static final int API_ID_SHARE_QUIT = 77;

	public void getShareMembersAsyn(final int mountId, final String fullpath, DataListener l) {
		async(API_ID_SHARE_MEMBERS, l, () -> ShareMemberListData.create(send("GET", "/m/share/members", "mount_id",
				mountId, "fullpath", fullpath)));
	}

	/** Adds members (",email|rights…") and groups (",id|rights…") or gives them the new rights. */
	public void setShareMembersAsyn(final int mountId, final String fullpath, final String members,
			final String groups, DataListener l) {
		async(API_ID_SHARE_MEMBERS_SET, l, () -> BaseData.create(send("POST", "/m/share/members_set", "mount_id", mountId,
				"fullpath", fullpath, "members", members, "groups", groups)));
	}

	/** Removes members (",email…") and groups (",id…") from the share. */
	public void delShareMembersAsyn(final int mountId, final String fullpath, final String members,
			final String groups, DataListener l) {
		async(API_ID_SHARE_MEMBERS_DEL, l, () -> BaseData.create(send("POST", "/m/share/members_del", "mount_id", mountId,
				"fullpath", fullpath, "members", members, "groups", groups)));
	}

	public void cancelShareAsyn(final int mountId, final String fullpath, DataListener l) {
		async(API_ID_SHARE_CANCEL, l, () -> BaseData.create(send("POST", "/m/share/cancel", "mount_id", mountId, "fullpath",
				fullpath)));
	}

	public void quitShareAsyn(final int mountId, final String fullpath, DataListener l) {
		async(API_ID_SHARE_QUIT, l, () -> BaseData.create(send("POST", "/m/share/quit", "mount_id", mountId, "fullpath",
				fullpath)));
	}

	// ---- transfers ----

	/** Queues an upload into folder path ("" or ending in "/"); sync 1 marks an auto-sync upload. */
	public void uploadFile(int mountId, String path, Uri uri, int sync) {
		NetManager.addUploadInfo(GKApplication.getInstance(), uri, mountId, path, sync);
	}

	public void uploadShareFile(Context context, String path, Uri uri) {
		NetManager.addUploadInfo(context, uri, getMountId(), path, 0);
	}

	public void uploadSyncFile(int mountId, String path, String localAbsPath, String filedate, long filesize) {
		SyncManager.addSyncInfo(getMemberId(), mountId, path, localAbsPath, filedate, filesize);
	}

	/** Saves url to localPath off the UI thread. */
	public void downloadFileAsync(final String url, final String localPath, final DownloadListener l) {
		// Without a network, failure is posted with errorId 1 and nothing is written.
		if (!Util.isNetworkAvailableEx()) {
			MAIN.post(() -> l.onFileDownload(false, 1));
			return;
		}
		EXECUTOR.execute(() -> {
			boolean succeed = false;
			HttpParams params = new BasicHttpParams();
			// Both connecting and each read time out after 30 s.
			HttpConnectionParams.setConnectionTimeout(params, 30000);
			HttpConnectionParams.setSoTimeout(params, 30000);
			DefaultHttpClient client = new DefaultHttpClient(params);
			try {
				HttpResponse response = client.execute(new HttpGet(url));
				// Any status other than 200 reports failure without creating the file.
				if (response.getStatusLine().getStatusCode() == 200) {
					File file = new File(localPath);
					file.getParentFile().mkdirs();
					InputStream in = response.getEntity().getContent();
					OutputStream out = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[8192];
						int n;
						while ((n = in.read(buffer)) != -1) {
							out.write(buffer, 0, n);
						}
						// Set only after the whole body has been copied. An exception mid-copy
						// reports false and can leave a partial file.
						succeed = true;
					} finally {
						out.close();
						in.close();
					}
				}
			} catch (Exception e) {
				DebugFlag.logNet(LOG_TAG, "downloadFileAsync(): " + e);
			} finally {
				// Each download uses its own client, shut down here to release its connection.
				client.getConnectionManager().shutdown();
			}
			final boolean ok = succeed;
			// errorId is 0 for both outcomes once a request was attempted.
			MAIN.post(() -> l.onFileDownload(ok, 0));
		});
	}

	// ---- plumbing ----

	private static String url(String path) {
		// Reads Config.URL_HOST on every call, unlike Config's prebuilt URL constants.
		return "http://" + Config.URL_HOST + path;
	}

	private static List<NameValuePair> pairs(Object... kv) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (int i = 0; i < kv.length; i += 2) {
			// Takes keys and values in alternate slots, so kv needs an even length; an odd length
			// overruns the array. A null value is sent as "": ("mount_id", 7, "fullpath", null)
			// gives mount_id=7 and fullpath=.
			list.add(new BasicNameValuePair((String) kv[i], kv[i + 1] == null ? "" : String.valueOf(kv[i + 1])));
		}
		return list;
	}

	/** A token request; a 200 reply becomes the current token (OauthData saves the refresh token). */
	private OauthData oauth(Object... kv) {
		// Token requests go out without the token header.
		OauthData data = OauthData.create(NetConnection.sendRequest(url("/oauth/token"), "POST", pairs(kv), null));
		if (data != null && data.getCode() == 200) {
			mToken = data.getToken();
			mRefreshToken = data.getRefresh_token();
		}
		return data;
	}

	/** An authorised request; on 401 the token is refreshed once and the request repeated. */
	private Bundle send(String method, String path, Object... kv) {
		List<NameValuePair> params = pairs(kv);
		// Remembers which token was used, so after a 401 it can tell whether another thread has
		// already refreshed it.
		String used = mToken;
		Bundle reply = NetConnection.sendRequest(url(path), method, params, tokenHeader(used));
		if (reply.getInt("code") == 401) {
			synchronized (this) {
				// Only the first thread to get a 401 with a given token refreshes. For example,
				// two requests fail with token A; the first refreshes to B, and the second then
				// sees B differs from A, skips the refresh and just retries.
				if (TextUtils.equals(used, mToken)) {
					refreshToken();
				}
			}
			// If the refresh failed, the token is unchanged and the original 401 reply is
			// returned. Either way the request is retried at most once.
			if (!TextUtils.equals(used, mToken)) {
				reply = NetConnection.sendRequest(url(path), method, params, tokenHeader(mToken));
			}
		}
		return reply;
	}

	private static List<NameValuePair> tokenHeader(String token) {
		List<NameValuePair> headers = new ArrayList<NameValuePair>();
		headers.add(new BasicNameValuePair("x-gk-token", token));
		return headers;
	}

	private static FileOperationData operation(Bundle reply, String localPath, String fileName) {
		FileOperationData data = FileOperationData.create(reply);
		// A reply that cannot be parsed stays null and gets no local path or name.
		if (data != null) {
			data.setFileLocalPath(localPath);
			data.setFileName(fileName);
		}
		return data;
	}

	private static void onMain(Runnable r) {
		// Runs at once when already on the main thread, so onRequestStart comes before any result
		// that is posted later.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			MAIN.post(r);
		}
	}

	private static void deliver(final int apiId, final DataListener l, final Object result, final int errorId) {
		// Both callbacks run in one posted Runnable, so onRequestEnd always directly follows
		// onReceivedData.
		MAIN.post(() -> {
			l.onReceivedData(apiId, result, errorId);
			l.onRequestEnd(apiId);
		});
	}

	private static void async(final int apiId, final DataListener l, final Job job) {
		onMain(() -> l.onRequestStart(apiId));
		// Without a network no job is queued: after the start, a null result with errorId 1 is
		// delivered.
		if (!Util.isNetworkAvailableEx()) {
			deliver(apiId, l, null, 1);
			return;
		}
		EXECUTOR.execute(() -> {
			Object result = null;
			try {
				result = job.run();
			} catch (Exception e) {
				DebugFlag.logNet(LOG_TAG, "apiId " + apiId + ": " + e);
			}
			// An exception leaves result null, which is delivered with errorId 0 like an
			// unparseable reply.
			deliver(apiId, l, result, 0);
		});
	}
}
