/*
 * Maps one comment JSON object onto a plain holder whose setters the static factory fills one
 * field at a time. All fields are public through getters and setters, so callers may also change
 * them after parsing.
 */
package com.braveto.data;

import org.json.JSONObject;

public class CommentsData {

    private static final String KEY_ID = "id";
    private static final String KEY_MEMBER_PHOTOURL = "member_photourl";
    private static final String KEY_MEMBER_NAME = "member_name";
    private static final String KEY_TEXT = "text";
    private static final String KEY_DATELINE = "dateline";
    /**
     * Read into remarkId by create, so the JSON key and the field name differ.
     */
    private static final String KEY_REMIND_ID = "remind_id";
    private static final String KEY_MEMBER_ID = "member_id";

    private int id;
    private int remarkId;
    private String text;
    /**
     * Kept as the raw integer from the JSON, with no conversion to a date.
     */
    private int dateline;
    private String memberName;
    private String memberPhotourl;
    private int memberId;

    /**
     * create a comment object from its json
     *
     * @param jsonObject
     * @return
     */
    public static CommentsData create(JSONObject jsonObject) {
        // Missing or non-numeric integer keys come back from optInt as 0, and missing string keys
        // come back from optString as an empty string, so the result is never partly null unless
        // the JSON holds explicit values; a null argument throws NullPointerException at the first
        // opt call.
        CommentsData data = new CommentsData();
        data.setId(jsonObject.optInt(KEY_ID));
        data.setRemarkId(jsonObject.optInt(KEY_REMIND_ID));
        data.setMemberId(jsonObject.optInt(KEY_MEMBER_ID));
        data.setDateline(jsonObject.optInt(KEY_DATELINE));
        data.setMemberName(jsonObject.optString(KEY_MEMBER_NAME));
        data.setText(jsonObject.optString(KEY_TEXT));
        data.setMemberPhotourl(jsonObject.optString(KEY_MEMBER_PHOTOURL));
        return data;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRemarkId() {
        return remarkId;
    }

    public void setRemarkId(int remarkId) {
        this.remarkId = remarkId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getDateline() {
        return dateline;
    }

    public void setDateline(int dateline) {
        this.dateline = dateline;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getMemberPhotourl() {
        return memberPhotourl;
    }

    public void setMemberPhotourl(String memberPhotourl) {
        this.memberPhotourl = memberPhotourl;
    }

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }
}
