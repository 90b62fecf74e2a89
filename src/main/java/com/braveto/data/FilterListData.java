/*
 * Parses a filter-options response into two lists, members and actions, each built per element by
 * its own data class's factory. On a non-200 code from the bundle, the response's error code and
 * message are stored instead.
 */
package com.braveto.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterListData extends BaseData {
	
	private static final String KEY_MEMBERS = "members";
	private static final String KEY_ACTS = "acts";
	
	private ArrayList<FilterMembersData> fileMembersList;
	private ArrayList<FilterActData> fileActList;
	
	/**
	 * Returns null when the response string is missing or not valid JSON, since the parse
	 * exception is swallowed.
	 */
	public static FilterListData create(Bundle bundle) {
		JSONObject obj = null;
		try {
			obj = new JSONObject(bundle.getString("response"));
		} catch (Exception e) {

		}
		
		if (obj == null)
			return null;
		
		FilterListData mData = new FilterListData();
		int code = bundle.getInt("code");
		mData.setCode(code);
		
		if (code == 200) {
			JSONArray arr = obj.optJSONArray(KEY_MEMBERS);
			// If members is absent or not an array, the list is not set and its getter returns
			// null, unlike FileListData, which substitutes empty lists.
			if (arr != null) {
				ArrayList<FilterMembersData> data = new ArrayList<FilterMembersData>();
				
				FilterMembersData item = null;
				for (int ii = 0; ii < arr.length(); ii++) {
					
					JSONObject tmp = arr.optJSONObject(ii);
					// Entries for which the factory returns null are left out, so list size can be
					// below the array length.
					item = FilterMembersData.create(tmp);
					if (item != null) {
						data.add(item);
					}
					
				}
				mData.setFileMembersList(data);
			}
			
			arr = obj.optJSONArray(KEY_ACTS);
			if (arr != null) {
				ArrayList<FilterActData> data = new ArrayList<FilterActData>();
				FilterActData item = null;
				
				for (int ii = 0; ii < arr.length(); ii++) {
					
					JSONObject tmp = arr.optJSONObject(ii);
					item = FilterActData.create(tmp);
					if (item != null) {
						data.add(item);
					}
				}
				mData.setFileActList(data);
			}
			
		} else {
			// Neither list is set on this path, so both getters return null.
			mData.setErrorCode(obj.optInt("error_code"));
			mData.setErrorMsg(obj.optString("error_msg"));
		}
		
		return mData;
	}

	public ArrayList<FilterMembersData> getFileMembersList() {
		return fileMembersList;
	}

	public void setFileMembersList(ArrayList<FilterMembersData> fileMembersList) {
		this.fileMembersList = fileMembersList;
	}

	public ArrayList<FilterActData> getFileActList() {
		return fileActList;
	}

	public void setFileActList(ArrayList<FilterActData> fileActList) {
		this.fileActList = fileActList;
	}
	
}
