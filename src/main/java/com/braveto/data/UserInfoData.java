/*
 * Holds a user's profile and storage figures parsed from a response Bundle, along with its own
 * result code and error fields. create parses the response string as a JSON object first and
 * returns null when that fails; it then records the code and, on 200, copies profile, mount,
 * library, capacity and size values, or on any other code copies error_code and error_msg.
 * createEmpty gives an instance with the field defaults, where -1 marks numeric values not
 * supplied.
 */
package com.braveto.data;

import android.os.Bundle;

import org.json.JSONObject;

public class UserInfoData {
	private static final String KEY_ORGID = "org_id";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_CAPACITY = "capacity";
	private static final String KEY_SIZE = "size";
	private static final String KEY_ORG_SIZE = "org_size";
	private static final String KEY_ORG_NAME = "org_name";
	private static final String KEY_ID = "id";
	private static final String KEY_MOUNTID = "mount_id";
	private static final String KEY_PHOTOURL = "photourl";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_ERRORCODE= "error_code";
	private static final String KEY_LIBRARYID = "library_id";
	private static final String KEY_ERRORMSG = "error_msg";
	private static final String KEY_ALLOW_CREATE_ORG_SHARE = "allow_create_org_share";
	
	
	private int code;
	/**
	 * These -1 defaults match the fallbacks used in create, so a value missing from the response
	 * and a never-filled instance look the same to callers.
	 */
	private int org_id=-1;
	private String email;
	private long capacity=-1;
	private long size=-1;
	private long orgSize=-1;
	/**
	 * orgName starts as empty string, and create's optString also yields empty string when
	 * org_name is missing.
	 */
	private String orgName = "";
	private int id=-1;
	private int mount_id=-1;
	private int library_id=-1;
	private String photourl;
	private String username;
	private int error_code;
	private String error_msg;
	private boolean allowCreateOrgShare;

	/**
	 * Nothing is parsed; every field keeps its declared default, such as id -1 and email null.
	 */
	public static UserInfoData createEmpty(){
		UserInfoData  userInfo=new UserInfoData();
		return userInfo;
	}
	public static UserInfoData create(Bundle b) {

		JSONObject json = null;
		try {
			json = new JSONObject(b.getString("response"));
		} catch (Exception e) {
		}

		if (json == null) {
			return null;
		}

		UserInfoData userInfo = new UserInfoData();
		// The code is read after the JSON check, so a response that is not a JSON object gives
		// null whatever the code is.
		int code = b.getInt("code");
		userInfo.setCode(code);
		if (code == 200) {
			userInfo.setOrgid(json.optInt(KEY_ORGID, -1));
			userInfo.setId(json.optInt(KEY_ID, -1));
			userInfo.setEmail(json.optString(KEY_EMAIL));
			userInfo.setUsername(json.optString(KEY_USERNAME));
			userInfo.setPhotourl(json.optString(KEY_PHOTOURL));
			userInfo.setMountid(json.optInt(KEY_MOUNTID, -1));
			userInfo.setLibraryId(json.optInt(KEY_LIBRARYID, -1));
			userInfo.setCapacity(json.optLong(KEY_CAPACITY, -1));
			userInfo.setSize(json.optLong(KEY_SIZE, -1));
			userInfo.setOrgSize(json.optLong(KEY_ORG_SIZE, -1));
			userInfo.setOrgName(json.optString(KEY_ORG_NAME));
			// Only a value of exactly 1 enables the flag; an absent key or any other number gives
			// false.
			userInfo.setAllowCreateOrgShare(json.optInt(KEY_ALLOW_CREATE_ORG_SHARE)==1);
		} else {
			// The errno-named setters store into error_code and error_msg.
			userInfo.setErrnoCode(json.optInt(KEY_ERRORCODE));
			userInfo.setErrnoMsg(json.optString(KEY_ERRORMSG));
		}
		return userInfo;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getErrnoCode() {
		return error_code;
	}

	public void setErrnoCode(int errno_code) {
		this.error_code = errno_code;
	}

	public String getErrnoMsg() {
		return error_msg;
	}

	public void setErrnoMsg(String errno_msg) {
		this.error_msg = errno_msg;
	}

	public int getOrgid() {
		return org_id;
	}

	public void setOrgid(int org_id) {
		this.org_id = org_id;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPhotourl() {
		return photourl;
	}

	public void setPhotourl(String photourl) {
		this.photourl = photourl;
	}

	public int getMountId() {
		return mount_id;
	}

	public void setMountid(int mountid) {
		this.mount_id = mountid;
	}
	
	public int getLibraryId() {
		return library_id;
	}

	/**
	 * The argument goes into library_id; mount_id is set only through setMountid.
	 */
	public void setLibraryId(int mountid) {
		this.library_id = mountid;
	}

	public long getCapacity() {
		return capacity;
	}

	public void setCapacity(long capacity) {
		this.capacity = capacity;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
	
	@Override
	public String toString() {
		// The text leaves out orgName, library_id, the code and error fields and the share flag.
		return "UserInfoData [org_id=" + org_id + ", email=" + email + ", capacity=" + capacity + ", size=" + size+",org_size="+orgSize + ", id=" + id + ", mount_id=" + mount_id + ", photourl="
				+ photourl + ", username=" + username + "]";
	}
	public long getOrgSize() {
		return orgSize;
	}
	public void setOrgSize(long orgSize) {
		this.orgSize = orgSize;
	}
	public String getOrgName() {
		return orgName;
	}
	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public boolean isAllowCreateOrgShare() {
		return allowCreateOrgShare;
	}

	public void setAllowCreateOrgShare(boolean allowCreateOrgShare) {
		this.allowCreateOrgShare = allowCreateOrgShare;
	}
}
