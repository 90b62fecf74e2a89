/*
 * Parses a version history response into VersionFileData entries ordered from highest to lowest
 * key. The response must be a JSON object; on code 200 its keys are version numbers as strings and
 * each value holds one version object, otherwise the object carries error_code and error_msg. The
 * caller's fullPath is passed on to every entry.
 */
package com.braveto.data;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionFileListData extends BaseData {
	private ArrayList<VersionFileData> versionFileList;

	public static VersionFileListData create(Bundle b, String fullPath) {
		JSONObject json;
		try {
			json = new JSONObject(b.getString("response"));
		} catch (Exception e) {
			json = null;
		}
		if (json == null) {
			return null;
		}

		VersionFileListData versionFileListData = new VersionFileListData();
		int code = b.getInt("code");
		versionFileListData.setCode(code);
		if (code == 200) {
			ArrayList<VersionFileData> list = new ArrayList<VersionFileData>();
			Iterator<Object> iterator = (Iterator<Object>) (Iterator) json.keys();
			List<Object> keys = new ArrayList<Object>();
			// The key list is re-sorted after each insertion and only the final order matters;
			// keys 1, 3, 2 end as 3, 2, 1. Each key must parse as an int, or Integer.parseInt
			// throws out of create.
			while (iterator.hasNext()) {
				keys.add(iterator.next());
				// newest version first
				Collections.sort(keys,new Comparator<Object>() {
					@Override
					public int compare(Object lhs, Object rhs) {
						return Integer.parseInt(lhs.toString())>Integer.parseInt((rhs.toString()))?-1:1;
					}
				});

			}

			// Values that cannot be read as a JSON object throw JSONException and are skipped, so
			// the list may hold fewer entries than keys.
			for (Object temp : keys) {
				try {
					String jsonStr = json.getString(String.valueOf(temp));
					JSONObject jsonObj = new JSONObject(jsonStr);
					VersionFileData versionFileData = VersionFileData.create(jsonObj,fullPath);
					list.add(versionFileData);
				} catch (JSONException e) {
				}
			}
			versionFileListData.setVersionFileList(list);
		} else {
			versionFileListData.setErrorCode(json.optInt("error_code"));
			versionFileListData.setErrorMsg(json.optString("error_msg"));
		}

		return versionFileListData;
	}

	public ArrayList<VersionFileData> getVersionFileList() {
		return versionFileList;
	}

	public void setVersionFileList(ArrayList<VersionFileData> versionFileList) {
		this.versionFileList = versionFileList;
	}

}
