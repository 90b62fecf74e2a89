/*
 * Takes the user id out of a push-service bind reply.
 */
package com.braveto.data;

import org.json.JSONObject;

/** Push-service bind reply: {"request_id":..,"response_params":{"appid","channel_id","user_id"}}. */
public class PushBaiduMsgContent {
	private String userId = "";

	/** Never null; unparseable content leaves the user id "". */
	public static PushBaiduMsgContent create(String content) {
		PushBaiduMsgContent data = new PushBaiduMsgContent();
		try {
			// optJSONObject returns null when response_params is missing or not an object, and the
			// id then stays "". A parse failure is caught below and gives the same result.
			JSONObject params = new JSONObject(content).optJSONObject("response_params");
			if (params != null) {
				data.userId = params.optString("user_id");
			}
		} catch (Exception e) {
		}
		return data;
	}

	public String getUserId() {
		return userId;
	}
}
