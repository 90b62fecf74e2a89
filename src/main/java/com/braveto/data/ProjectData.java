/*
 * Turns a project record from a server reply into a ProjectData holder. The Bundle factory reads
 * the reply text under "response" and the status under "code". If the text does not parse as a
 * JSON object, it returns null. On status 200 it hands the object to the JSONObject factory; on
 * any other status it keeps only the error fields. The JSONObject factory copies each key through
 * a setter with optInt or optString, so missing keys never throw. The status code is stored last,
 * after the success branch may have replaced the instance.
 */
package com.braveto.data;

import android.os.Bundle;

import org.json.JSONObject;

public class ProjectData extends BaseData {

    /**
     * Each KEY_ constant names one top-level key that create(JSONObject) reads into the field with
     * the matching stem below.
     */
    private static final String KEY_ID = "id";

    private static final String KEY_ORGID = "org_id";

    private static final String KEY_NAME = "name";

    private static final String KEY_MEMO = "memo";

    private static final String KEY_MEMBERID = "member_id";

    private static final String KEY_MEMBERNAME = "member_name";

    private static final String KEY_MOUNTID = "mount_id";

    private static final String KEY_FULLPATH = "fullpath";

    private static final String KEY_HASH = "hash";

    private static final String KEY_TASKCOUNT = "task_count";

    private static final String KEY_TASKONGOINGCOUNT = "task_ongoing_count";

    private static final String KEY_DATELINE = "dateline";

    private static final String KEY_FOLLOWER = "follower";

    private static final String KEY_FOLLOWS = "follows";

    private static final String KEY_STATE = "state";

    /**
     * id, org_id and memberId start at -1 on a bare instance, and create(JSONObject) also stores
     * -1 when their keys are absent.
     */
    private int id = -1;

    private int org_id = -1;

    private String name;

    private String memo;

    private int memberId = -1;

    private String memberName;

    /**
     * mount_id and the int fields after it start at 0 on a bare instance, while create(JSONObject)
     * stores -1 for each of them when its key is absent.
     */
    private int mount_id;

    private String fullpath;

    private String hash;

    private int task_count;

    private int task_ongoing_count;

    private int dateline;

    private String follower;

    private int follows;

    private int state;

    /**
     * Returns null only when "response" cannot be parsed, because any parsing exception is
     * swallowed and leaves json null. Example: code 404 with body {"error_code":5} gives errorCode
     * 5, errorMsg "" and code 404, and the project fields keep their initial values.
     */
    public static ProjectData create(Bundle bundle) {
        JSONObject json = null;
        try {
            json = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }
        if (json == null) {
            return null;
        } else {
            ProjectData pd = new ProjectData();
            // Bundle.getInt yields 0 when "code" is absent, which takes the error branch.
            int code = bundle.getInt("code");
            if (code == 200) {
                // Replaces pd with the instance built from json, discarding the one created above.
                pd = ProjectData.create(json);
            } else {
                pd.setErrorCode(json.optInt("error_code"));
                pd.setErrorMsg(json.optString("error_msg"));
            }
            // Set after the branch so the code lands on whichever instance pd now holds; on status
            // 200, setting it before the reassignment would lose it.
            pd.setCode(code);
            return pd;
        }
    }

    /**
     * Never returns null and dereferences json without a check, so json must be non-null. Missing
     * int keys give -1 and missing string keys give "", so {"id":7} yields id 7, name "", memberId
     * -1 and state -1.
     */
    public static ProjectData create(JSONObject json) {
        ProjectData pd = new ProjectData();
        pd.setId(json.optInt(KEY_ID, -1));
        pd.setOrgId(json.optInt(KEY_ORGID, -1));
        pd.setName(json.optString(KEY_NAME));
        pd.setMemo(json.optString(KEY_MEMO));
        pd.setMemberId(json.optInt(KEY_MEMBERID, -1));
        pd.setMemberName(json.optString(KEY_MEMBERNAME));
        pd.setMountId(json.optInt(KEY_MOUNTID, -1));
        pd.setFullpath(json.optString(KEY_FULLPATH));
        pd.setHash(json.optString(KEY_HASH));
        pd.setTaskCount(json.optInt(KEY_TASKCOUNT, -1));
        pd.setTaskOngoingCount(json.optInt(KEY_TASKONGOINGCOUNT, -1));
        pd.setDateline(json.optInt(KEY_DATELINE, -1));
        pd.setFollower(json.optString(KEY_FOLLOWER));
        pd.setFollows(json.optInt(KEY_FOLLOWS, -1));
        pd.setState(json.optInt(KEY_STATE, -1));
        return pd;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOrgId() {
        return org_id;
    }

    public void setOrgId(int org_id) {
        this.org_id = org_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public int getMountId() {
        return mount_id;
    }

    public void setMountId(int mount_id) {
        this.mount_id = mount_id;
    }

    public String getFullpath() {
        return fullpath;
    }

    public void setFullpath(String fullpath) {
        this.fullpath = fullpath;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public int getTaskCount() {
        return task_count;
    }

    public void setTaskCount(int task_count) {
        this.task_count = task_count;
    }

    public int getTaskOngoingCount() {
        return task_ongoing_count;
    }

    public void setTaskOngoingCount(int task_ongoing_count) {
        this.task_ongoing_count = task_ongoing_count;
    }

    public int getDateline() {
        return dateline;
    }

    public void setDateline(int dateline) {
        this.dateline = dateline;
    }

    public String getFollower() {
        return follower;
    }

    public void setFollower(String follower) {
        this.follower = follower;
    }

    public int getFollows() {
        return follows;
    }

    public void setFollows(int follows) {
        this.follows = follows;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public final static int PROJECT_STATE_SELECT = 0;

    public final static int PROJECT_FOLLOWS = 1;
}
