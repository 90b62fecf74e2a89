/*
 * Parses a directory listing response into FileData entries plus listing-level values such as
 * count, auth, local and org_share. The caller's bool argument picks the layout. With 1, the
 * reply's my_files and team_files arrays fill two separate lists. With any other value, one array
 * fills fileList. Every entry is built by FileData.create with the caller's parent path, and on a
 * non-200 code the response's error code and message are stored instead.
 */
package com.braveto.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileListData extends BaseData {
	private static final String KEY_LIST = "list";
	private static final String KEY_MY_FILES = "my_files";
	private static final String KEY_TEAM_FILES = "team_files";
	private static final String KEY_COUNT = "count";
	private static final String KEY_AUTH = "auth";
	private static final String KEY_LOCAL = "local";
	private static final String KEY_ORG_SHARE = "org_share";

	private int count;
	/**
	 * Filled only when bool is not 1; otherwise it stays null.
	 */
	private ArrayList<FileData> fileList;
	/**
	 * Taken from the caller, not from the response.
	 */
	private int start;

	private int auth;
	private int local;

	private String parentPath = "";

	private int orgShare;

	/**
	 * myList and teamList are filled only when bool is 1; otherwise both stay null.
	 */
	private ArrayList<FileData> myList;
	private ArrayList<FileData> teamList;
	private int bool;

	/**
	 * Returns null when the response string is missing or not valid JSON. Otherwise it returns an
	 * object whose code is always set from the bundle.
	 */
	public static FileListData create(Bundle bundle, String parentPath, int start, int bool) {
		JSONObject obj = null;
		try {
			obj = new JSONObject(bundle.getString("response"));
		} catch (Exception e) {

		}

		if (obj == null)
			return null;

		FileListData mData = new FileListData();

		int code = bundle.getInt("code");
		mData.setCode(code);

		if (code == 200) {
			mData.setCount(obj.optInt(KEY_COUNT));
			mData.setStart(start);
			mData.setAuth(obj.optInt(KEY_AUTH));
			mData.setLocal(obj.optInt(KEY_LOCAL));
			mData.setOrgShare(obj.optInt(KEY_ORG_SHARE));
			mData.setParentPath(parentPath);
			mData.setBool(bool);
			// With bool 1, both lists are always non-null afterwards: a missing or non-array key
			// gives an empty list.
			if (bool == 1) {
				JSONArray arr = obj.optJSONArray(KEY_MY_FILES);
				if (arr != null) {
					ArrayList<FileData> data = new ArrayList<FileData>();
					FileData item = null;

					for (int ii = 0; ii < arr.length(); ii++) {

						JSONObject tmp = arr.optJSONObject(ii);
						// Elements that are not JSON objects give null from optJSONObject, which
						// FileData.create returns as null, so they are skipped.
						item = FileData.create(tmp, parentPath);
						if (item != null) {
							data.add(item);
						}
					}
					mData.setMyList(data);
				} else {
					mData.setMyList(new ArrayList<FileData>());
				}
				arr = obj.optJSONArray(KEY_TEAM_FILES);
				if (arr != null) {
					ArrayList<FileData> data = new ArrayList<FileData>();
					// 添加文件列表
					FileData item = null;

					for (int ii = 0; ii < arr.length(); ii++) {

						JSONObject tmp = arr.optJSONObject(ii);
						item = FileData.create(tmp, parentPath);
						if (item != null) {
							data.add(item);
						}
					}
					mData.setTeamList(data);
				} else {
					mData.setTeamList(new ArrayList<FileData>());
				}
			} else {
				JSONArray arr = null;
				// The first present key wins, in this order: my_files, then team_files, then list.
				// A my_files key that exists but is not an array yields null and an empty list,
				// without falling through to the others.
				if (obj.has(KEY_MY_FILES)) {
					arr = obj.optJSONArray(KEY_MY_FILES);
				} else if (obj.has(KEY_TEAM_FILES)) {
					arr = obj.optJSONArray(KEY_TEAM_FILES);
				} else {
					arr = obj.optJSONArray(KEY_LIST);
				}

				if (arr != null) {
					ArrayList<FileData> data = new ArrayList<FileData>();
					// 添加文件列表
					FileData item = null;

					for (int ii = 0; ii < arr.length(); ii++) {

						JSONObject tmp = arr.optJSONObject(ii);
						item = FileData.create(tmp, parentPath);
						if (item != null) {
							data.add(item);
						}
					}
					mData.setFileList(data);
				} else {
					mData.setFileList(new ArrayList<FileData>());
				}
			}
		} else {
			// Error details come from the response body, not the bundle.
			mData.setErrorCode(obj.optInt("error_code"));
			mData.setErrorMsg(obj.optString("error_msg"));
		}

		return mData;
	}

	/**
	 * These overrides only read and write the inherited code, error_code and error_msg fields
	 * directly.
	 */
	@Override
	public int getCode() {
		return code;
	}

	@Override
	public void setCode(int code) {
		this.code = code;
	}

	@Override
	public int getErrorCode() {

		return error_code;
	}

	@Override
	public void setErrorCode(int errno_code) {
		this.error_code = errno_code;

	}

	@Override
	public String getErrorMsg() {
		return error_msg;
	}

	@Override
	public void setErrorMsg(String errno_msg) {
		this.error_msg = errno_msg;

	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public ArrayList<FileData> getFileList() {
		return fileList;
	}

	public void setFileList(ArrayList<FileData> fileList) {
		this.fileList = fileList;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getAuth() {
		return auth;
	}

	public void setAuth(int auth) {
		this.auth = auth;
	}

	public int getLocal() {
		return local;
	}

	public void setLocal(int local) {
		this.local = local;
	}

	public String getParentPath() {
		return parentPath;
	}

	public void setParentPath(String parentPath) {
		this.parentPath = parentPath;
	}

	public int getOrgShare() {
		return orgShare;
	}

	public void setOrgShare(int orgShare) {
		this.orgShare = orgShare;
	}

	public ArrayList<FileData> getMyList() {
		return myList;
	}

	public void setMyList(ArrayList<FileData> myList) {
		this.myList = myList;
	}

	public ArrayList<FileData> getTeamList() {
		return teamList;
	}

	public void setTeamList(ArrayList<FileData> teamList) {
		this.teamList = teamList;
	}

	public int getBool() {
		return bool;
	}

	public void setBool(int bool) {
		this.bool = bool;
	}
}
