/*
 * Parses a list of reminders, or a reply that carries only a status, into RemindListData, which
 * keeps its own code and error fields. create reads the status first. On 200 it expects "response"
 * to be a JSON array and turns each element into a RemindData; otherwise it reads error_code and
 * error_msg from a JSON object. remindCreate expects an object in every case and keeps only the
 * status and errors.
 */
package com.braveto.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemindListData {

    private static final String KEY_ERRORCODE = "error_code";
    private static final String KEY_ERRORMSG = "error_msg";

    private int code;
    private int error_code;
    private String error_msg;
    private ArrayList<RemindData> fileList;

    /**
     * Returns null when a 200 body is not a JSON array or an error body is not a JSON object.
     * Example: code 200 with "[]" gives an empty fileList; code 500 with {"error_msg":"x"} gives
     * error_code 0 and error_msg "x".
     */
    public static RemindListData create(Bundle bundle) {
        RemindListData rld = new RemindListData();
        int code = bundle.getInt("code");
        // The code is stored before parsing, but it is discarded whenever the method returns null
        // below.
        rld.setCode(code);
        if (code == 200) {
            JSONArray array = null;
            try {
                array = new JSONArray(bundle.getString("response"));
            } catch (Exception e) {
            }
            if (array == null) {
                return null;
            } else {
                ArrayList<RemindData> remindDataList = new ArrayList<RemindData>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    RemindData remindData = RemindData.create(obj);
                    if (remindData != null) {
                        remindDataList.add(remindData);
                    }
                }
                rld.setFileList(remindDataList);
            }
        } else {
            JSONObject json = null;
            try {
                json = new JSONObject(bundle.getString("response"));
            } catch (Exception e) {
            }
            if (json == null) {
                return null;
            }
            rld.setError_code(json.optInt(KEY_ERRORCODE));
            rld.setError_msg(json.optString(KEY_ERRORMSG));
        }
        return rld;
    }
    
    /**
     * Unlike create, this parses "response" as an object even on status 200 and then reads nothing
     * from it, so fileList stays null. A body that is not an object returns null whatever the
     * code.
     */
    public static RemindListData remindCreate(Bundle bundle) {
        JSONObject json = null;
        try {
            json = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }
        if (json == null) {
            return null;
        } else {
            RemindListData rld = new RemindListData();
            int code = bundle.getInt("code");
            rld.setCode(code);
            if (code != 200) {
                rld.setError_code(json.optInt(KEY_ERRORCODE));
                rld.setError_msg(json.optString(KEY_ERRORMSG));
            }
            return rld;
        }
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getError_code() {
        return error_code;
    }

    public void setError_code(int error_code) {
        this.error_code = error_code;
    }

    public String getError_msg() {
        return error_msg;
    }

    public void setError_msg(String error_msg) {
        this.error_msg = error_msg;
    }

    public ArrayList<RemindData> getFileList() {
        return fileList;
    }

    public void setFileList(ArrayList<RemindData> fileList) {
        this.fileList = fileList;
    }
}
