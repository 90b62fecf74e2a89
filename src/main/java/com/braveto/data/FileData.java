/*
 * Models one file or folder entry as the client holds it, filled from server JSON. Each static
 * factory reads its own subset of keys for one kind of response: a single-file reply in a Bundle,
 * a directory listing entry, favourites, last updates, recycle bin and library. Fields a factory
 * does not read keep their field defaults, so the same getter can return different defaults
 * depending on which factory built the object. Client-only flags such as download, header, local
 * and selection are set only through setters. Equality and hashing go by hash, and the path
 * getters add a trailing slash where needed.
 */
package com.braveto.data;

import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONObject;

public class FileData extends BaseData {

	/**
	 * These match the org_share key comment (0 my files, 1 organisation share); a missing
	 * org_share also parses to 0 wherever optInt reads it.
	 */
	public static final int ORGSHARE_PERSONAL_FILES = 0;
	public static final int ORGSHARE_TEAM_FILES = 1;
	public static final int FILE_CMD_DELETE = 0;
	public static final int FILE_SHARE_CMD = 1000;
	/**
	 * Matches share value 1, which the factories copy straight from the share key.
	 */
	public static final int FILE_SHARE = 1;
	public static final int FILE_SHARE_AUTH_OWNER_TOGETHER = 2;
	/**
	 * Equal to the dir value that getFullpath treats as a directory.
	 */
	public static final int DIRIS = 1;

	private static final String KEY_AUTH = "auth";
	private static final String KEY_FOLDER_AUTH = "folder_auth";
	// 是否是目录: 1是；0否
	private static final String KEY_DIR = "dir";
	private static final String KEY_CMD = "cmd";
	// 是否共享 0未共享 1共享
	private static final String KEY_SHARE = "share";
	private static final String KEY_DATELINE = "dateline";
	private static final String KEY_LAST_MEMBER_ID = "last_member_id";
	private static final String KEY_LAST_MEMBER_NAME = "last_member_name";

	/**
	 * create(JSONObject, String), createFileRecycle and createFileLibrary fill dateline from
	 * last_dateline, while createFavourates reads the plain dateline key instead.
	 */
	private static final String KEY_LASTDATELINE = "last_dateline";

	private static final String KEY_THUMB_SMALL = "thumb_small";
	// hash
	private static final String KEY_HASH = "hash";
	// 文件夹名称/文件名称
	private static final String KEY_FILENAME = "filename";
	// 文件hash
	private static final String KEY_FILEHASH = "filehash";
	// 文件大小（为0是文件夹）
	private static final String KEY_FILESIZE = "filesize";
	// 文件或者目录路径
	private static final String KEY_FULLPATH = "fullpath";
	// 文件路径
	private static final String KEY_OUTPUT_FULLPATH = "output_fullpath";

	private static final String KEY_MOUNTID = "mount_id";

	private static final String KEY_SHARE_AUTH = "share_auth";

	private static final String KEY_SHARE_COUNT = "share_counts";

	// 是否收藏
	private static final String KEY_FAVORITES = "favorites";
	// [0:我的文件 1：组织共享 ]
	private static final String KEY_ORG_SHARE = "org_share";
	/**
	 * One key feeds two flags: value 1 sets isLocalAysnFolder, 2 sets isCoudAysnFolder, and any
	 * other value, including a missing key, leaves both false.
	 */
	private static final String KEY_LOCAL = "local";
	private static final String KEY_LOCK = "lock";

	private static final String KEY_UP_FULLPATH = "up_fullpath";
	private static final String KEY_ICON = "icon";
	private static final String KEY_VERSION = "version";
	private static final String KEY_URI = "uri";

	private static final String KEY_VCOUNT = "vcount";


	private static final String KEY_ENABLE_CANCEL_SHARE = "enable_cancel_share";
	private static final String KEY_ENABLE_QUIT_SHARE = "enable_quit_share";


	// 文件特殊类型标识
	public static final int FILE_SEPECIAL_TYPE_MYFILE = 1;
	public static final int FILE_SEPECIAL_TYPE_TEAMTYPE = 2;

	// hash
	private String hash = "";
	// 文件夹名称，文件名称
	private String filename = "";
	// 如果是文件夹不返回，如果为文件，filehash值是一个唯一
	private String filehash = "";
	// 如果是文件夹不放回，如果是文件，文件的大小（字节）
	private long filesize = 0L;
	// 文件或者文件夹完整路径，文件夹最后以/结尾
	private String fullpath = "";
	// 文件或者文件夹修改时间
	private long dateline = 0L;
	// 如果是文件返回，最后操作ID
	private int lastMemberId;
	// 如果是文件返回，最后操作NAME
	private String lastMemberName;
	// 是否是目录: 1是；0否
	private int dir;
	private int cmd;

	private int act = 0;

	/**
	 * Read by create(JSONObject, String), createFavourates, createLastUpdate and createMount;
	 * create(Bundle) leaves it at 0.
	 */
	private int mountId;

	// 文件和文件夹是否共享 0-否；1-是
	private int share;

	private int shareCount;

	private String icon = "";

	private String thumbSmall = "";

	private String version = "";

	/**
	 * Only create(JSONObject, String) reads this, from the lock key, defaulting to 0.
	 */
	private int lockStatus;

	// 文件夹权限
	private int auth = -1;

	// 文件分享权限
	private int shareAuth = -2;

	private int folderAuth;

	// 是否下载:通过自定义参数传递过来
	private boolean isDownload = false;
	// 是否是头部：只出现一次:通过自定义参数传递过来
	private boolean isHeader = false;

	// 是否是本地:通过自定义参数传递过来
	private boolean isLocal = false;

	/**
	 * No factory sets this; it changes only through setSelected.
	 */
	private boolean selected = false;

	// 文件特殊类型,如自己的文件和团队的文件
	private int specialFileType;

	// 是否收藏:通过自定义参数传递过来
	private boolean isFavourate = false;
	// 是否是本地更新记录:
	private boolean isLocalAysnFolder = false;

	private boolean isCoudAysnFolder = false;

	/**
	 * Like outputFullpath, isHeader and isDownload, no factory sets this, so it keeps its default
	 * until a setter is called.
	 */
	private String remindText = "";

	// 上级目录路径
	private String upFullPath;

	/**
	 * Unlike most string fields, this has no "" default, so getOutputFullpath returns null until
	 * set.
	 */
	private String outputFullpath;

	/**
	 * Filled only by create(JSONObject, String), with 0 when vcount is missing.
	 */
	private int vCount = 0;
	
	/**
	 * -1 survives only in objects from createFileRecycle, createFileLibrary and createMount; the
	 * other factories call optInt, which stores 0 for a missing key.
	 */
	private int orgShare = -1;
	
	/**
	 * Both enable flags are set only by create(Bundle), and only when the response value is
	 * exactly 1.
	 */
	private boolean enableCancelShare;
	
	private boolean enableQuitShare;

	/**
	 * Only create(Bundle) reads uri; other factories leave it "".
	 */
	private String uri = "";
	// true 空文件夹
	private boolean isEmptyUpdate = false;

	/**
	 * Returns -1 only for objects from createLastUpdate, createFileRecycle, createFileLibrary or
	 * createMount, which never read auth; the others store 0 when the key is missing.
	 */
	public int getAuth() {
		return auth;
	}

	public void setAuth(int auth) {
		this.auth = auth;
	}

	public int getFolderAuth() {
		return folderAuth;
	}

	public void setFolderAuth(int folderAuth) {
		this.folderAuth = folderAuth;
	}

	public boolean isFavourate() {
		return isFavourate;
	}

	public void setFavourate(boolean isFavourate) {
		this.isFavourate = isFavourate;
	}

	/**
	 * Parses the single-file reply kept under "response" in the bundle, with the HTTP-like status
	 * under "code".
	 */
	public static FileData create(Bundle bundle) {
		JSONObject obj = null;
		try {
			// Any exception during parsing, including a missing response string, leaves obj null,
			// so the method returns null.
			obj = new JSONObject(bundle.getString("response"));
		} catch (Exception e) {

		}

		if (obj == null)
			return null;

		FileData mData = new FileData();

		// The status comes from the bundle, not the JSON. A non-200 code yields an object with
		// only the code set; unlike FileListData.create, no error code or message is copied.
		int code = bundle.getInt("code");
		mData.setCode(code);

		if (code == 200) {
			mData.setFilename(obj.optString(KEY_FILENAME));
			mData.setDir(obj.optInt(KEY_DIR));
			mData.setAuth(obj.optInt(KEY_AUTH));
			mData.setCmd(obj.optInt(KEY_CMD));
			mData.setShare(obj.optInt(KEY_SHARE));
			mData.setShareAuth(obj.optInt(KEY_SHARE_AUTH));
			mData.setShareCount(obj.optInt(KEY_SHARE_COUNT));
			mData.setFullpath(obj.optString(KEY_FULLPATH));
			mData.setThumbSmall(obj.optString(KEY_THUMB_SMALL));
			mData.setFilesize(obj.optLong(KEY_FILESIZE));
			mData.setFilehash(obj.optString(KEY_FILEHASH));
			mData.setUri(obj.optString(KEY_URI));
			mData.setOrgShare(obj.optInt(KEY_ORG_SHARE));
			// Only an int value of 1 counts as enabled; 0, a missing key or any other number give
			// false.
			mData.setEnableCancelShare(obj.optInt(KEY_ENABLE_CANCEL_SHARE) == 1);
			mData.setEnableQuitShare(obj.optInt(KEY_ENABLE_QUIT_SHARE) == 1);
		}

		return mData;
	}

	/**
	 * Builds one directory-listing entry. FileListData calls this for every array element and
	 * passes the listing's parent path, because entries do not carry it themselves.
	 */
	public static FileData create(JSONObject jsonObject, String upFullpath) {

		if (jsonObject == null)
			return null;

		FileData mData = new FileData();
		mData.setMountId(jsonObject.optInt(KEY_MOUNTID));
		mData.setHash(jsonObject.optString(KEY_HASH));
		mData.setFilename(jsonObject.optString(KEY_FILENAME));
		mData.setFilehash(jsonObject.optString(KEY_FILEHASH));
		mData.setFilesize(jsonObject.optLong(KEY_FILESIZE));
		mData.setFullpath(jsonObject.optString(KEY_FULLPATH));
		mData.setDir(jsonObject.optInt(KEY_DIR));
		mData.setCmd(jsonObject.optInt(KEY_CMD));
		mData.setShare(jsonObject.optInt(KEY_SHARE));

		mData.setDateline(jsonObject.optLong(KEY_LASTDATELINE));
		// A missing last_member_id gives -1 here; createFavourates reads the same key with plain
		// optInt and gets 0.
		mData.setLastMemberId(jsonObject.optInt(KEY_LAST_MEMBER_ID, -1));
		mData.setLastMemberName(jsonObject.optString(KEY_LAST_MEMBER_NAME));
		mData.setvCount(jsonObject.optInt(KEY_VCOUNT, 0));

		mData.setLockStatus(jsonObject.optInt(KEY_LOCK, 0));
		// Any non-zero favorites value counts as a favourite, for example 1 or 2 both give true.
		mData.setFavourate(jsonObject.optInt(KEY_FAVORITES, 0) == 0 ? false : true);
		mData.setShareAuth(jsonObject.optInt(KEY_SHARE_AUTH));
		mData.setAuth(jsonObject.optInt(KEY_AUTH));
		mData.setLocalAysnFolder(jsonObject.optInt(KEY_LOCAL, 0) == 1 ? true : false);
		mData.setCoudAysnFolder(jsonObject.optInt(KEY_LOCAL, 0) == 2 ? true : false);
		mData.setThumbSmall(jsonObject.optString(KEY_THUMB_SMALL));
		mData.setVersion(jsonObject.optString(KEY_VERSION));
		mData.setOrgShare(jsonObject.optInt(KEY_ORG_SHARE));
		// Stored as given; getUpFullpath adds the trailing slash on read.
		mData.setUpFullpath(upFullpath);
		return mData;
	}

	/**
	 * Sets only mountId and filename, so dir is 0, auth stays -1 and getFullpath returns the empty
	 * fullpath unchanged.
	 */
	public static FileData createMount(int mountId, String filename) {
		FileData mData = new FileData();
		mData.setMountId(mountId);
		mData.setFilename(filename);
		return mData;
	}

	/**
	 * Differs from create(JSONObject, String) in reading dateline rather than last_dateline and in
	 * defaulting a missing last_member_id to 0; it skips lock, favorites and vcount.
	 */
	public static FileData createFavourates(JSONObject jsonObject) {

		if (jsonObject == null)
			return null;

		FileData mData = new FileData();
		mData.setHash(jsonObject.optString(KEY_HASH));
		mData.setFilename(jsonObject.optString(KEY_FILENAME));
		mData.setFilehash(jsonObject.optString(KEY_FILEHASH));
		mData.setFilesize(jsonObject.optLong(KEY_FILESIZE));
		mData.setFullpath(jsonObject.optString(KEY_FULLPATH));
		mData.setDir(jsonObject.optInt(KEY_DIR));
		mData.setCmd(jsonObject.optInt(KEY_CMD));
		mData.setShare(jsonObject.optInt(KEY_SHARE));

		mData.setLastMemberId(jsonObject.optInt(KEY_LAST_MEMBER_ID));
		mData.setLastMemberName(jsonObject.optString(KEY_LAST_MEMBER_NAME));
		mData.setDateline(jsonObject.optLong(KEY_DATELINE));

		mData.setMountId(jsonObject.optInt(KEY_MOUNTID));

		mData.setShareAuth(jsonObject.optInt(KEY_SHARE_AUTH));
		mData.setAuth(jsonObject.optInt(KEY_AUTH));

		mData.setThumbSmall(jsonObject.optString(KEY_THUMB_SMALL));
		mData.setCoudAysnFolder(jsonObject.optInt(KEY_LOCAL) == 2 ? true : false);
		mData.setLocalAysnFolder(jsonObject.optInt(KEY_LOCAL) == 1 ? true : false);
		mData.setOrgShare(jsonObject.optInt(KEY_ORG_SHARE));
		mData.setVersion(jsonObject.optString(KEY_VERSION));
		return mData;
	}

	/**
	 * The only factory that reads the parent path (up_fullpath) and icon from the JSON itself; it
	 * does not read share, auth or dateline.
	 */
	public static FileData createLastUpdate(JSONObject jsonObject) {

		if (jsonObject == null)
			return null;

		FileData mData = new FileData();
		mData.setHash(jsonObject.optString(KEY_HASH));
		mData.setFilename(jsonObject.optString(KEY_FILENAME));
		mData.setFilehash(jsonObject.optString(KEY_FILEHASH));
		mData.setFilesize(jsonObject.optLong(KEY_FILESIZE));
		mData.setFullpath(jsonObject.optString(KEY_FULLPATH));
		mData.setUpFullpath(jsonObject.optString(KEY_UP_FULLPATH));
		mData.setDir(jsonObject.optInt(KEY_DIR));
		mData.setThumbSmall(jsonObject.optString(KEY_THUMB_SMALL));
		mData.setCoudAysnFolder(jsonObject.optInt(KEY_LOCAL) == 2 ? true : false);
		mData.setLocalAysnFolder(jsonObject.optInt(KEY_LOCAL) == 1 ? true : false);
		mData.setIcon(jsonObject.optString(KEY_ICON));
		mData.setCmd(jsonObject.optInt(KEY_CMD));
		mData.setMountId(jsonObject.optInt(KEY_MOUNTID));
		mData.setOrgShare(jsonObject.optInt(KEY_ORG_SHARE));
		return mData;
	}

	/**
	 * Recycle-bin entries read no mount, share, auth or org_share keys, so auth stays -1,
	 * shareAuth -2 and orgShare -1.
	 */
	public static FileData createFileRecycle(JSONObject jsonObject) {
		if (jsonObject == null)
			return null;

		FileData mData = new FileData();
		mData.setDateline(jsonObject.optLong(KEY_LASTDATELINE));
		mData.setHash(jsonObject.optString(KEY_HASH));
		mData.setFilename(jsonObject.optString(KEY_FILENAME));
		mData.setFilehash(jsonObject.optString(KEY_FILEHASH));
		mData.setFilesize(jsonObject.optLong(KEY_FILESIZE));
		mData.setFullpath(jsonObject.optString(KEY_FULLPATH));
		mData.setDir(jsonObject.optInt(KEY_DIR));
		mData.setCmd(jsonObject.optInt(KEY_CMD));
		mData.setLastMemberId(jsonObject.optInt(KEY_LAST_MEMBER_ID, -1));
		mData.setLastMemberName(jsonObject.optString(KEY_LAST_MEMBER_NAME));
		mData.setVersion(jsonObject.optString(KEY_VERSION));
		mData.setCoudAysnFolder(jsonObject.optInt(KEY_LOCAL) == 2 ? true : false);
		mData.setLocalAysnFolder(jsonObject.optInt(KEY_LOCAL) == 1 ? true : false);
		return mData;
	}

	/**
	 * Same keys as createFileRecycle without the local flags, so both folder-sync flags stay
	 * false.
	 */
	public static FileData createFileLibrary(JSONObject jsonObject) {
		if (jsonObject == null)
			return null;

		FileData mData = new FileData();
		mData.setDateline(jsonObject.optLong(KEY_LASTDATELINE));
		mData.setHash(jsonObject.optString(KEY_HASH));
		mData.setFilename(jsonObject.optString(KEY_FILENAME));
		mData.setFilehash(jsonObject.optString(KEY_FILEHASH));
		mData.setFilesize(jsonObject.optLong(KEY_FILESIZE));
		mData.setFullpath(jsonObject.optString(KEY_FULLPATH));
		mData.setDir(jsonObject.optInt(KEY_DIR));
		mData.setCmd(jsonObject.optInt(KEY_CMD));
		mData.setLastMemberId(jsonObject.optInt(KEY_LAST_MEMBER_ID, -1));
		mData.setLastMemberName(jsonObject.optString(KEY_LAST_MEMBER_NAME));
		mData.setVersion(jsonObject.optString(KEY_VERSION));
		return mData;
	}

	public int getMountId() {
		return mountId;
	}

	public void setMountId(int mountId) {
		this.mountId = mountId;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFilehash() {
		return filehash;
	}

	public void setFilehash(String filehash) {
		this.filehash = filehash;
	}

	public long getFilesize() {
		return filesize;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	/**
	 * For directories the path always ends in "/": fullpath "a/docs" with dir 1 returns "a/docs/",
	 * "a/docs/" is returned unchanged, and with dir 0 the value comes back as stored.
	 */
	public String getFullpath() {

		if (dir == 1)
			return fullpath + ((fullpath.endsWith("/") ? "" : "/"));
		else
			return fullpath;
	}

	public void setFullpath(String fullpath) {
		this.fullpath = fullpath;
	}

	public int getCmd() {
		return cmd;
	}

	public void setCmd(int cmd) {
		this.cmd = cmd;
	}

	public int getDir() {
		return dir;
	}

	public void setDir(int dir) {
		this.dir = dir;
	}

	public int getShare() {
		return share;
	}

	public void setShare(int share) {
		this.share = share;
	}

	public long getDateline() {
		return dateline;
	}

	public void setDateline(long dateline) {
		this.dateline = dateline;
	}

	public int getLastMemberId() {
		return lastMemberId;
	}

	public void setLastMemberId(int lastMemberId) {
		this.lastMemberId = lastMemberId;
	}

	public String getLastMemberName() {
		return lastMemberName;
	}

	public void setLastMemberName(String lastMemberName) {
		this.lastMemberName = lastMemberName;
	}

	public boolean isDownload() {
		return isDownload;
	}

	public void setDownload(boolean isDownload) {
		this.isDownload = isDownload;
	}

	public boolean isLocal() {
		return isLocal;
	}

	public void setLocal(boolean isLocal) {
		this.isLocal = isLocal;
	}

	public boolean isHeader() {
		return isHeader;
	}

	public void setHeader(boolean isHeader) {
		this.isHeader = isHeader;
	}

	public void setSelected(boolean Selected) {
		this.selected = Selected;
	}

	public boolean getSelected() {
		return selected;
	}

	/**
	 * Null and empty values are returned as they are; otherwise a slash is appended if missing,
	 * for example "a/b" becomes "a/b/".
	 */
	public String getUpFullpath() {
		if (upFullPath == null || upFullPath.length() == 0 || upFullPath.endsWith("/"))
			return upFullPath;
		else
			return upFullPath + "/";
	}

	public void setUpFullpath(String upFullpath) {
		this.upFullPath = upFullpath;
	}

	/**
	 * Consistent with equals: every object with a null or empty hash shares one hash code.
	 */
	@Override
	public int hashCode() {
		return TextUtils.isEmpty(hash) ? "".hashCode() : hash.hashCode();
	}

	@Override
	public boolean equals(Object o) {

		// Equality needs a non-empty hash on this object, so an object with an empty or null hash
		// equals nothing, not even itself; the other object's hash is compared with String.equals.
		return o instanceof FileData && !TextUtils.isEmpty(hash) && hash.equals(((FileData) o).getHash());

	}

	@Override
	public String toString() {

		// Builds a newline-separated dump of a subset of fields.
		String tmpItemBean = "mountId is:" + mountId + "\n" + "hash is:" + hash + "\n" + "filename is:" + filename + "\n" + "filesize is:" + filesize + "\n" + "cmd is:" + cmd + "\n" + "isDownload is:" + isDownload
				+ "\n" + "dateline is:" + dateline + "\n" + "isHeader is:" + isHeader + "\n" + "isLocal is:" + isLocal + "\n" + "lockStatus is:" + lockStatus + "\n" + "auth is:" + share + "\n"
				+ "isFavourate:is" + isFavourate;
		return tmpItemBean;
	}

	public int getvCount() {
		return vCount;
	}

	public void setvCount(int vCount) {
		this.vCount = vCount;
	}

	public String getOutputFullpath() {
		return outputFullpath;
	}

	public void setOutputFullpath(String outputFullpath) {
		this.outputFullpath = outputFullpath;
	}

	public String getRemindText() {
		return remindText;
	}

	public void setRemindText(String remindText) {
		this.remindText = remindText;
	}

	/**
	 * -2 stays only for objects from createLastUpdate, createFileRecycle, createFileLibrary or
	 * createMount; the other factories store optInt's result, 0 if missing.
	 */
	public int getShareAuth() {
		return shareAuth;
	}

	public void setShareAuth(int shareAuth) {
		this.shareAuth = shareAuth;
	}

	public boolean isLocalAysnFolder() {
		return isLocalAysnFolder;
	}

	public void setLocalAysnFolder(boolean isLocalAysnFolder) {
		this.isLocalAysnFolder = isLocalAysnFolder;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getThumbSmall() {
		return thumbSmall;
	}

	public void setThumbSmall(String thumbSmall) {
		this.thumbSmall = thumbSmall;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getShareCount() {
		return shareCount;
	}

	public void setShareCount(int shareCount) {
		this.shareCount = shareCount;
	}

	public boolean isCoudAysnFolder() {
		return isCoudAysnFolder;
	}

	public void setCoudAysnFolder(boolean isCoudAysnFolder) {
		this.isCoudAysnFolder = isCoudAysnFolder;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public int getLockStatus() {
		return lockStatus;
	}

	public void setLockStatus(int lockStatus) {
		this.lockStatus = lockStatus;
	}

	public int getSpecialFileType() {
		return specialFileType;
	}

	public void setSpecialFileType(int specialFileType) {
		this.specialFileType = specialFileType;
	}

	public int getOrgShare() {
		return orgShare;
	}

	public void setOrgShare(int orgShare) {
		this.orgShare = orgShare;
	}

	public boolean isEnableQuitShare() {
		return enableQuitShare;
	}

	public void setEnableQuitShare(boolean enableQuitShare) {
		this.enableQuitShare = enableQuitShare;
	}

	public boolean isEnableCancelShare() {
		return enableCancelShare;
	}

	public void setEnableCancelShare(boolean enableCancelShare) {
		this.enableCancelShare = enableCancelShare;
	}

	public boolean isEmptyUpdate() {
		return isEmptyUpdate;
	}

	public void setEmptyUpdate(boolean isEmptyUpdate) {
		this.isEmptyUpdate = isEmptyUpdate;
	}

}
