package com.braveto.data;

import org.json.JSONObject;

/** One action of the update filter: name shown, type sent back as the act code ("" = all). */
public class FilterActData {
	private String name = "";
	private String type = "";

	/** Null for a null object. */
	public static FilterActData create(JSONObject itemJSON) {
		if (itemJSON == null) {
			return null;
		}
		FilterActData data = new FilterActData();
		data.name = itemJSON.optString("name");
		data.type = itemJSON.optString("type");
		return data;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
