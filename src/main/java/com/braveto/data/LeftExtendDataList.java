/*
 * Turns a response Bundle whose "response" string is a JSON array into a list of LeftExtendData
 * entries, keeping the Bundle's "code".
 */
package com.braveto.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeftExtendDataList extends BaseData {
    private ArrayList<LeftExtendData> list;

    public static LeftExtendDataList create(Bundle b) {
        LeftExtendDataList data = null;

        JSONArray jsContent = null;
        try {
            jsContent = new JSONArray(b.getString("response"));
        } catch (Exception e) {
        }
        // A missing or unparsable response leaves jsContent null, so the method returns null
        // rather than an empty list. The code is not checked, so an array body is parsed under any
        // status.
        if (null == jsContent) {
            return data;
        }

        data = new LeftExtendDataList();

        int code = b.getInt("code");
        data.setCode(code);

        ArrayList<LeftExtendData> list = new ArrayList<LeftExtendData>();

        for (int i = 0; i < jsContent.length(); i++) {
            JSONObject jsObj = jsContent.optJSONObject(i);
            LeftExtendData oData = LeftExtendData.create(jsObj);
            // An element that is not a JSON object makes optJSONObject return null, so
            // LeftExtendData.create adds a null entry. List positions therefore stay aligned with
            // the array.
            list.add(oData);
        }

        data.setList(list);

        return data;
    }

    public ArrayList<LeftExtendData> getList() {
        return list;
    }

    public void setList(ArrayList<LeftExtendData> list) {
        this.list = list;
    }

}
