/*
 * Builds the list of update records from a response Bundle: on code 200 the response string is
 * parsed as a JSON array and each element becomes an UpdateFileData, otherwise error_code and
 * error_msg are read from a JSON object. The result also carries a start time chosen by the caller
 * or taken from the current time.
 */
package com.braveto.data;

import android.os.Bundle;

import com.braveto.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateListData extends BaseData {
	private ArrayList<UpdateFileData> listDataArray;
	private long startTime;
	
	public static UpdateListData create(Bundle b, long time){
		UpdateListData ret = new UpdateListData();
		int code = b.getInt("code");
		ret.setCode(code);
		// A time of 0 means none was given, so the current Unix dateline from Util is used; any
		// other value is kept as passed.
		ret.setStartTime(time==0 ? Util.getUnixDateline() : time);
		
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(b.getString("response"));
		} catch (Exception e) {
		}
		
		// A code-200 response that is not a JSON array yields null.
		if (code == 200 && jsonArray == null) {
			ret = null;
		} else if(code == 200){
			ArrayList<UpdateFileData> fileList = new ArrayList<UpdateFileData>();
			for(int i=0;i<jsonArray.length();i++) {
				JSONObject obj = jsonArray.optJSONObject(i);
				UpdateFileData item = UpdateFileData.create(obj);
				// Items are added without a null check, so a non-object element leaves a null
				// entry at its index.
				fileList.add(item);
			}
			ret.setListDataArray(fileList);
		} else {
			JSONObject json = null;
			try {
				json = new JSONObject(b.getString("response"));
				ret.setErrorCode(json.optInt("error_code"));
				ret.setErrorMsg(json.optString("error_msg"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}

	public ArrayList<UpdateFileData> getListDataArray() {
		return listDataArray;
	}

	public void setListDataArray(ArrayList<UpdateFileData> listDataArray) {
		this.listDataArray = listDataArray;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
}
