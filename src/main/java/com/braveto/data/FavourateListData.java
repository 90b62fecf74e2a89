/*
 * Turns a favourites response Bundle into a list of files plus a count. Parsing follows the same
 * pattern as the contact and group list: JSON from "response", status from "code", and error
 * fields filled only when the code is not 200. Unlike that class, it keeps its own code and error
 * fields instead of extending BaseData, and it takes the count from the Bundle rather than from
 * the JSON.
 */
package com.braveto.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavourateListData {
    private static final String KEY_ERRORCODE = "error_code";
    private static final String KEY_ERRORMSG = "error_msg";
    private static final String KEY_LIST = "list";

    private int code;
    private int error_code;
    private String error_msg;

    private int count;

    private ArrayList<FileData> fileList;

    /**
     * create a favourites list object
     *
     * @param bundle
     * @return
     */
    public static FavourateListData create(Bundle bundle) {
        String str = bundle.getString("response");
        JSONObject jsonObject = null;
        try {
            // A parse failure is swallowed and leads to a null return just below.
            jsonObject = new JSONObject(str);
        } catch (Exception e) {
        }
        if (jsonObject == null) {
            return null;
        }
        FavourateListData data = new FavourateListData();
        int code = bundle.getInt("code");
        // Missing "count" reads as 0, and the value is stored whatever the status code is.
        int count = bundle.getInt("count");
        data.setCode(code);
        data.setCount(count);
        if (code == 200) {
            JSONArray jsonArray = jsonObject.optJSONArray(KEY_LIST);
            // There is no else branch, so a 200 response without a "list" array leaves fileList
            // null rather than empty.
            if (jsonArray != null) {
                ArrayList<FileData> list = new ArrayList<FileData>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject objectItem = jsonArray.optJSONObject(i);
                    // Each entry, null for entries that are not objects, is handed to
                    // FileData.createFavourates, and only non-null results are added.
                    FileData favourateData = FileData.createFavourates(objectItem);
                    if (favourateData != null) {
                        list.add(favourateData);
                    }
                }
                data.setFileList(list);
            }
        } else {
            // On failure fileList stays null and only the error code and message are filled, each
            // defaulting to 0 or an empty string when absent.
            data.setError_code(jsonObject.optInt(KEY_ERRORCODE));
            data.setError_msg(jsonObject.optString(KEY_ERRORMSG));
        }
        return data;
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

    public ArrayList<FileData> getFileList() {
        return fileList;
    }

    public void setFileList(ArrayList<FileData> fileList) {
        this.fileList = fileList;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

}
