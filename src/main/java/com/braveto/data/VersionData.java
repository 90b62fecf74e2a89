package com.braveto.data;

import android.os.Bundle;

import org.json.JSONObject;

/** Client version check: result 0 = a newer version exists, path = its APK URL. */
public class VersionData extends BaseData {
	private int result = -1;
	private String path = "";

	/** Null when the reply body is not a JSON object. */
	public static VersionData create(Bundle bundle) {
		JSONObject obj;
		try {
			obj = new JSONObject(bundle.getString("response"));
		} catch (Exception e) {
			return null;
		}
		VersionData data = new VersionData();
		data.setCode(bundle.getInt("code"));
		if (data.getCode() == 200) {
			data.result = obj.optInt("result", -1);
			data.path = obj.optString("path");
		} else {
			data.setErrorCode(obj.optInt("error_code"));
			data.setErrorMsg(obj.optString("error_msg"));
		}
		return data;
	}

	public int getResult() {
		return result;
	}

	public String getPath() {
		return path;
	}
}
