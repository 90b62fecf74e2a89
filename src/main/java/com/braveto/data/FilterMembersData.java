/*
 * Holds one member entry (id, photo and name) read from a JSON object by create, and toString
 * prints the three fields one per line.
 */
package com.braveto.data;

import org.json.JSONObject;

/**
 * 过滤器成员数据
 * 
 */
public class FilterMembersData {

    /** 成员id */
    private static final String KEY_MEMBER_ID = "member_id";
    /** 成员图片 */
    private static final String KEY_PHOTO = "photo";
    /** 成员姓名 */
    private static final String KEY_MEMBER_NAME = "member_name";

    /** 成员id */
    private int memberId;
    /** 成员图片 */
    private String photo = "";
    /** 成员姓名 */
    private String memberName = "";

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    /**
     * Needs a non-null itemJSON, since nothing here checks for null. Missing keys fall back to
     * optInt's 0 and optString's "", so a partial object still yields a filled data object.
     */
    public static FilterMembersData create(JSONObject itemJSON) {
        FilterMembersData data = new FilterMembersData();

        data.setMemberId(itemJSON.optInt(KEY_MEMBER_ID));
        data.setMemberName(itemJSON.optString(KEY_MEMBER_NAME));
        data.setPhoto(itemJSON.optString(KEY_PHOTO));

        return data;
    }

    @Override
    public String toString() {
        // Each field goes on its own line ending in "\n", e.g. id 5 gives "memberId is:5\n" first.
        StringBuilder sb = new StringBuilder();
        sb.append("memberId is:" + memberId + "\n");
        sb.append("photo is:" + photo + "\n");
        sb.append("memberName is:" + memberName + "\n");
        return sb.toString();
    }

}
