package com.braveto.data;

import org.json.JSONObject;

/** The app's own push payload: {"member_id":int,"message":"..."}. */
public class PushGkMsgContent {
	private int memberId;
	private String message = "";

	/** Null when the text is not a JSON object. */
	public static PushGkMsgContent create(String text) {
		try {
			JSONObject obj = new JSONObject(text);
			PushGkMsgContent data = new PushGkMsgContent();
			data.memberId = obj.optInt("member_id");
			data.message = obj.optString("message");
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public int getMemberId() {
		return memberId;
	}

	public String getMessage() {
		return message;
	}
}
