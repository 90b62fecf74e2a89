/*
 * Carries a message entry and, when built from a Bundle, a summary of new updates: the latest
 * dateline, the update count, and the details of the single update if exactly one came back. The
 * JSONObject overload fills only id, name, dateline and text, and MessageListData calls it once
 * per list item. Fields a path does not read keep their initial values (id -1, counts 0, strings
 * null).
 */
package com.braveto.data;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageData extends BaseData {
    private static final String KEY_UPDATE_COUNTS = "update_count";
    private static final String KEY_MEMBERNAME = "member_name";
    private static final String KEY_DATELINE = "dateline";
    private static final String KEY_RENDER_TEXT = "render_text";
    private static final String KEY_ACTS_NAME = "acts_name";
    private static final String KEY_ID = "id";
    /**
     * Same JSON key as KEY_DATELINE. The Bundle path reads it from the top-level object into
     * new_dateline, and from the update item into dateline.
     */
    private static final String KEY_NEW_DATELINE = "dateline";
    private static final String KEY_UPDATES = "updates";

    private int id = -1;
    private String memberName;// 人名字
    private int dateline; // >0 代表时间戳
    private String renderText; // 内容
    private String actName; // 人的动作
    private int new_dateline = 0;
    private int new_count = 0;

    public int getNewDateline() {
        return new_dateline;
    }

    public void setNewDateline(int new_dateline) {
        this.new_dateline = new_dateline;
    }

    public int getNewCount() {
        return new_count;
    }

    public void setNewCount(int new_count) {
        this.new_count = new_count;
    }

    /**
     * Returns null only when the body is not a JSON object. The code is stored after both
     * branches, so it is set on success and on error alike.
     */
    public static MessageData create(Bundle b) {
        MessageData data = null;

        JSONObject itemJSON = null;

        try {
            itemJSON = new JSONObject(b.getString("response"));
        } catch (Exception e) {
        }
        if (null == itemJSON) {
            return data;
        }

        data = new MessageData();
        int code = b.getInt("code");
        if (code == 200) {

            data.setNewDateline(itemJSON.optInt(KEY_NEW_DATELINE));
            data.setNewCount(itemJSON.optInt(KEY_UPDATE_COUNTS));
            JSONArray updates = itemJSON.optJSONArray(KEY_UPDATES);

            // Item details are copied only when updates holds exactly one entry. With zero or
            // several entries only new_dateline and new_count are set, e.g. update_count 3 with
            // three updates leaves id at -1.
            if (updates != null && updates.length() == 1) {
                JSONObject jsonObjext = updates.optJSONObject(0);
                data.setId(jsonObjext.optInt(KEY_ID, -1));
                data.setMemberName(jsonObjext.optString(KEY_MEMBERNAME));
                data.setDateline(jsonObjext.optInt(KEY_DATELINE, -1));
                data.setRenderText(jsonObjext.optString(KEY_RENDER_TEXT));
                data.setActName(jsonObjext.optString(KEY_ACTS_NAME));
            }
        } else {
            data.setErrorCode(itemJSON.optInt("error_code"));
            data.setErrorMsg(itemJSON.optString("error_msg"));
        }

        data.setCode(code);

        return data;
    }

    /**
     * Needs a non-null itemJSON, since nothing here checks for null. acts_name is not read here,
     * so actName stays null for list items.
     */
    public static MessageData create(JSONObject itemJSON) {
        MessageData data = new MessageData();
        data.setId(itemJSON.optInt(KEY_ID, -1));
        data.setMemberName(itemJSON.optString(KEY_MEMBERNAME));
        // The -1 fallback keeps a missing timestamp apart from a real one, given the >0 rule noted
        // on the field.
        data.setDateline(itemJSON.optInt(KEY_DATELINE, -1));
        data.setRenderText(itemJSON.optString(KEY_RENDER_TEXT));
        return data;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public int getDateline() {
        return dateline;
    }

    public void setDateline(int dateline) {
        this.dateline = dateline;
    }

    public String getRenderText() {
        return renderText;
    }

    public void setRenderText(String renderText) {
        this.renderText = renderText;
    }

    public String getActName() {
        return actName;
    }

    public void setActName(String actName) {
        this.actName = actName;
    }

}
