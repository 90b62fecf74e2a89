package com.braveto.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RelativeShareListData extends BaseData {

    private ArrayList<RelativeShareData> list;

    /**
     * A success body here is a bare JSON array, not an object. If "response" does not parse as an
     * array and the code is 200, the method returns null. Elements that are not objects come
     * back null from optJSONObject, and RelativeShareData.create returns null for them, so they
     * are skipped.
     */
    public static RelativeShareListData create(Bundle bundle) {
        JSONArray array = null;
        try {
            array = new JSONArray(bundle.getString("response"));
        } catch (Exception e) {
        }
        if (array == null && bundle.getInt("code") == 200) {
            return null;
        } else {
            RelativeShareListData result = new RelativeShareListData();
            int code = bundle.getInt("code");
            result.setCode(code);
            if (code == 200) {
                if (array != null) {
                    ArrayList<RelativeShareData> list = new ArrayList<RelativeShareData>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.optJSONObject(i);
                        RelativeShareData data = RelativeShareData.create(obj);
                        if (data != null) {
                            list.add(data);
                        }
                    }
                    result.setList(list);
                }
            } else {
                JSONObject json = null;
                try {
                    json = new JSONObject(bundle.getString("response"));
                } catch (Exception e) {
                }
                if (json != null) {
                    result.setErrorCode(json.optInt("error_code"));
                    result.setErrorMsg(json.optString("error_msg"));
                }
            }
            return result;
        }
    }

    public ArrayList<RelativeShareData> getList() {
        return list;
    }

    public void setList(ArrayList<RelativeShareData> list) {
        this.list = list;
    }

}
