/*
 * Parses a server reply listing projects into ProjectListData. create reads "response" as a JSON
 * object and returns null when that fails; otherwise it stores the status from "code" first. On
 * 200 it turns each element of the "list" array into a ProjectData via
 * ProjectData.create(JSONObject). On other statuses it keeps only error_code and error_msg.
 */
package com.braveto.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectListData extends BaseData {

    private static final String KEY_LIST = "list";

    private ArrayList<ProjectData> projectList;

    /**
     * With status 200 but "list" missing or not an array, projectList stays null rather than
     * empty; an empty array yields an empty list.
     */
    public static ProjectListData create(Bundle bundle) {
        JSONObject json = null;
        try {
            json = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }
        if (json == null) {
            return null;
        } else {
            ProjectListData result = new ProjectListData();
            int code = bundle.getInt("code");
            result.setCode(code);
            if (code == 200) {
                JSONArray array = json.optJSONArray(KEY_LIST);
                if (array != null) {
                    ArrayList<ProjectData> pdList = new ArrayList<ProjectData>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.optJSONObject(i);
                        ProjectData pd = ProjectData.create(obj);
                        if (pd != null) {
                            pdList.add(pd);
                        }
                    }
                    result.setProjectList(pdList);
                }
            } else {
                result.setErrorCode(json.optInt("error_code"));
                result.setErrorMsg(json.optString("error_msg"));
            }
            return result;
        }
    }

    public ArrayList<ProjectData> getProjectList() {
        return projectList;
    }

    public void setProjectList(ArrayList<ProjectData> projectList) {
        this.projectList = projectList;
    }

}
