/*
 * Describes one stored version of a file: hash, size, who last changed it by id and name, when,
 * its version number and index. create reads these from a JSON object and attaches the file path
 * the caller passes, since the path is not read from the JSON.
 */
package com.braveto.data;

import org.json.JSONObject;

public class VersionFileData {
	private long dateline;
	private String filehash;
	private long filesize;
	private int lastMemberId;
	private String lastMemberName;
	private int version;
	private int index;
	/**
	 * Set only from the caller's argument in create, so every version built in one
	 * VersionFileListData.create call shares the same path.
	 */
	private String fullPath;
	
	private static final String KEY_FILEHASH = "filehash";
	private static final String KEY_LAST_MEMBER_ID = "last_member_id";
	private static final String KEY_LAST_MEMBER_NAME = "last_member_name";
	private static final String KEY_DATELINE = "dateline";
	private static final String KEY_VERSION = "version";
	private static final String KEY_FILESIZE = "filesize";
	private static final String KEY_INDEX = "index";

	public String getFilehash() {
		return filehash;
	}
	public void setFilehash(String filehash) {
		this.filehash = filehash;
	}
	public int getLastMemberId() {
		return lastMemberId;
	}
	public void setLastMemberId(int lastMemberId) {
		this.lastMemberId = lastMemberId;
	}
	public long getDateline() {
		return dateline;
	}
	public void setDateline(long dateline) {
		this.dateline = dateline;
	}
	public long getFilesize() {
		return filesize;
	}
	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}
	public String getLastMemberName() {
		return lastMemberName;
	}
	public void setLastMemberName(String lastMemberName) {
		this.lastMemberName = lastMemberName;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	
	public String getFullPath() {
		return fullPath;
	}
	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}
	public static VersionFileData create(JSONObject jsonObj,String fullPath){
		// A null object gives null; missing keys read as 0 for numbers and empty string for text
		// through the org.json opt methods.
		if(jsonObj == null) { return null; }
		VersionFileData versionFileData = new VersionFileData();
		versionFileData.setFilehash(jsonObj.optString(KEY_FILEHASH));
		versionFileData.setLastMemberName(jsonObj.optString(KEY_LAST_MEMBER_NAME));
		versionFileData.setFilesize(jsonObj.optLong(KEY_FILESIZE));
		versionFileData.setLastMemberId(jsonObj.optInt(KEY_LAST_MEMBER_ID));
		// dateline is read with optInt and then widened to the long field.
		versionFileData.setDateline(jsonObj.optInt(KEY_DATELINE));
		versionFileData.setVersion(jsonObj.optInt(KEY_VERSION));
		versionFileData.setIndex(jsonObj.optInt(KEY_INDEX));
		versionFileData.setFullPath(fullPath);
		return versionFileData;
	}

}
