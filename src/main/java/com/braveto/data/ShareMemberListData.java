/*
 * Turns a response Bundle holding a code and a response string into a list of ShareMemberData
 * entries, or into error fields when the code is not 200. The response is read as a JSON array on
 * success and as a JSON object carrying error_code and error_msg otherwise; a parse failure on
 * either path makes create return null.
 */
package com.braveto.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareMemberListData extends BaseData {
    private ArrayList<ShareMemberData> mlist;

    public static ShareMemberListData create(Bundle b) {
        ShareMemberListData shareMemberData = new ShareMemberListData();
        int code = b.getInt("code");

        // Only this success branch records the code through setCode; the error branch fills just
        // error_code and error_msg.
        if (code == 200) {
            shareMemberData.setCode(code);
            try {
                JSONArray jsonList = new JSONArray(b.getString("response"));

                if (jsonList != null) {
                    ArrayList<ShareMemberData> list = new ArrayList<ShareMemberData>();
                    for (int i = 0; i < jsonList.length(); i++) {
                        JSONObject json = jsonList.optJSONObject(i);
                        ShareMemberData temp = ShareMemberData.create(json);
                        // Non-object elements reach ShareMemberData.create as null and come back
                        // null, so they are dropped and the list can be shorter than the array.
                        if (temp != null) {
                            list.add(temp);
                        }
                    }
                    shareMemberData.setList(list);
                }
            } catch (JSONException e) {
                return null;

            }
        } else {
            JSONObject json;
            try {
                json = new JSONObject(b.getString("response"));
            } catch (Exception e) {
                json = null;
            }
            if (json == null) {
                return null;
            } else {

                shareMemberData.setErrorCode(json.optInt("error_code"));
                shareMemberData.setErrorMsg(json.optString("error_msg"));
            }
        }

        return shareMemberData;
    }

    public ArrayList<ShareMemberData> getList() {
        return mlist;
    }

    public void setList(ArrayList<ShareMemberData> list) {
        this.mlist = list;
    }

}
