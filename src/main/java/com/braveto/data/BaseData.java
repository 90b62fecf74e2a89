package com.braveto.data;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * Status-only server reply: code is the HTTP status (200 = success); error_code/error_msg come from
 * the error body.
 */
public class BaseData {
	protected int code;
	protected int error_code;
	protected String error_msg = "";

	/**
	 * Reply Bundle from NetConnection.sendRequest; null when no reply came. The error fields are read
	 * when code isn't 200.
	 */
	public static BaseData create(Bundle bundle) {
		if (bundle.getString("response") == null) {
			return null;
		}
		BaseData data = new BaseData();
		data.setCode(bundle.getInt("code"));
		if (data.getCode() != 200) {
			try {
				JSONObject obj = new JSONObject(bundle.getString("response"));
				data.setErrorCode(obj.optInt("error_code"));
				data.setErrorMsg(obj.optString("error_msg"));
			} catch (Exception e) {
			}
		}
		return data;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getErrorCode() {
		return error_code;
	}

	public void setErrorCode(int errorCode) {
		this.error_code = errorCode;
	}

	public String getErrorMsg() {
		return error_msg;
	}

	public void setErrorMsg(String errorMsg) {
		this.error_msg = errorMsg;
	}
}
