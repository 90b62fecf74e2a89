package com.braveto.data;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * Result of a file operation (add, rename, move, copy, delete). state 1 = the content is already on
 * the server; server and hash (the path hash) start an upload. fileLocalPath and fileName come from
 * the request, not the reply.
 */
public class FileOperationData extends BaseData {
	private int state;
	private String server = "";
	private String hash = "";
	private String fileLocalPath = "";
	private String fileName = "";

	/** Null when the reply body is not a JSON object. */
	public static FileOperationData create(Bundle bundle) {
		JSONObject obj;
		try {
			obj = new JSONObject(bundle.getString("response"));
		} catch (Exception e) {
			return null;
		}
		FileOperationData data = new FileOperationData();
		data.setCode(bundle.getInt("code"));
		if (data.getCode() == 200) {
			data.state = obj.optInt("state");
			data.server = obj.optString("server");
			data.hash = obj.optString("hash");
		} else {
			data.setErrorCode(obj.optInt("error_code"));
			data.setErrorMsg(obj.optString("error_msg"));
		}
		return data;
	}

	public String getErrnoMsg() {
		return getErrorMsg() == null ? "" : getErrorMsg();
	}

	public int getState() {
		return state;
	}

	public String getServer() {
		return server;
	}

	public String getHash() {
		return hash;
	}

	public String getFileLocalPath() {
		return fileLocalPath;
	}

	public void setFileLocalPath(String fileLocalPath) {
		this.fileLocalPath = fileLocalPath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
