/*
 * Parses a reply listing recycled files into RecycleListData. create returns null when "response"
 * is not a JSON object; otherwise it stores the status. On 200 it reads "count" and turns each
 * "list" element into a FileData through FileData.createFileRecycle, dropping any that come back
 * null. Other statuses keep only error_code and error_msg.
 */
package com.braveto.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecycleListData extends BaseData {

    private static final String KEY_COUNT = "count";
    private static final String KEY_LIST = "list";

    /**
     * count is taken from the reply as given, not from the list size, so it can differ from
     * fileList.size(); a missing key gives 0.
     */
    private int count;
    private ArrayList<FileData> fileList;

    public static RecycleListData create(Bundle bundle) {
        JSONObject json = null;
        try {
            json = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }
        if (json == null) {
            return null;
        } else {
            RecycleListData result = new RecycleListData();
            int code = bundle.getInt("code");
            result.setCode(code);
            if (code == 200) {
                result.setCount(json.optInt(KEY_COUNT));
                // A missing or non-array "list" leaves fileList null, while count has already been
                // set from the reply.
                JSONArray array = json.optJSONArray(KEY_LIST);
                if (array != null) {
                    ArrayList<FileData> fdList = new ArrayList<FileData>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.optJSONObject(i);
                        FileData fd = FileData.createFileRecycle(obj);
                        if (fd != null) {
                            fdList.add(fd);
                        }
                    }
                    result.setFileList(fdList);
                }
            } else {
                result.setErrorCode(json.optInt("error_code"));
                result.setErrorMsg(json.optString("error_msg"));
            }
            return result;
        }

    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public ArrayList<FileData> getFileList() {
        return fileList;
    }

    public void setFileList(ArrayList<FileData> fileList) {
        this.fileList = fileList;
    }

}
