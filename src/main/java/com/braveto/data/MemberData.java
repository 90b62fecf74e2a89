/*
 * Represents one organisation member read from JSON: role, contact fields, origin organisation,
 * size figures and a selection flag that only callers set. create reads every field with a
 * fallback and never returns null. MemberListData relies on getMemberType to sort members into
 * buckets by the three role constants.
 */
package com.braveto.data;

import org.json.JSONObject;

public class MemberData {
    private static final String KEY_MEMBERTYPE = "member_type";
    private static final String KEY_MEMBERID = "member_id";
    private static final String KEY_MEMBEREMAIL = "member_email";
    private static final String KEY_MEMBERPHOTO = "member_photo";
    private static final String KEY_MEMBERNAME = "member_name";
    private static final String KEY_MEMBERTITLE = "member_title";
    private static final String KEY_MEMBERPHONE = "member_phone";
    private static final String KEY_FROM_ORG_ID = "from_org_id";
    private static final String KEY_FROM_ORG_NAME = "from_org_name";
    private static final String KEY_SHARE_SIZE = "size_share";

    /**
     * Role codes compared against member_type, which MemberListData also uses as its SparseArray
     * keys.
     */
    public static final int MEMBER_TYPE_ADMIN = 0;
    public static final int MEMBER_TYPE_ADMINMEMBER = 1;
    public static final int MEMBER_TYPE_MEMBER = 2;

    private static final String KEY_SIZE = "size";

    /**
     * -1 marks an unknown role, which none of the constants below matches.
     */
    private int member_type = -1; // -1无效 0 :admin 1:adminMember 2:member
    private int member_id = -1;
    private String member_email;// 邮箱
    private String member_photo;// 头像
    private String member_name;// 昵称
    private String member_title;// 职位
    private String member_phone;// 手机号码
    /**
     * size and shareSize start at -1. create keeps -1 for size when the key is absent.
     */
    private long size = -1;
    // 是否被选择标记
    private boolean selected;
    
    private long shareSize = -1;

    /** 来自哪个组织 */
    private int from_org_id;
    /** 来自哪个组织名 */
    private String from_org_name;

    public static MemberData create(JSONObject itemJSON) {
        MemberData data = new MemberData();
        // The -1 fallbacks keep a missing role or id apart from role 0 (admin) and id 0.
        data.setMemberType(itemJSON.optInt(KEY_MEMBERTYPE, -1));
        data.setMemberId(itemJSON.optInt(KEY_MEMBERID, -1));
        data.setMemberEmail(itemJSON.optString(KEY_MEMBEREMAIL));
        data.setMemberPhoto(itemJSON.optString(KEY_MEMBERPHOTO));
        data.setMemberName(itemJSON.optString(KEY_MEMBERNAME));
        data.setMemberTitle(itemJSON.optString(KEY_MEMBERTITLE));
        data.setMemberPhone(itemJSON.optString(KEY_MEMBERPHONE));

        // from_org_id has no explicit fallback, so a missing key gives 0.
        data.setFromOrgId(itemJSON.optInt(KEY_FROM_ORG_ID));
        data.setFromOrgName(itemJSON.optString(KEY_FROM_ORG_NAME));

        // size falls back to -1, but share size uses optLong's default of 0. An absent size_share
        // therefore reads as 0 rather than the field's initial -1.
        data.setSize(itemJSON.optLong(KEY_SIZE, -1));
        data.setShareSize(itemJSON.optLong(KEY_SHARE_SIZE));
        return data;
    }

    public int getMemberType() {
        return member_type;
    }

    public void setMemberType(int memberType) {
        member_type = memberType;
    }

    public int getMemberId() {
        return member_id;
    }

    public void setMemberId(int memberId) {
        member_id = memberId;
    }

    public String getMemberEmail() {
        return member_email;
    }

    public void setMemberEmail(String memberEmail) {
        member_email = memberEmail;
    }

    public String getMemberPhoto() {
        return member_photo;
    }

    public void setMemberPhoto(String memberPhoto) {
        member_photo = memberPhoto;
    }

    public String getMemberName() {
        return member_name;
    }

    public void setMemberName(String memberName) {
        member_name = memberName;
    }

    public String getMemberTitle() {
        return member_title;
    }

    public void setMemberTitle(String memberTitle) {
        member_title = memberTitle;
    }

    public String getMemberPhone() {
        return member_phone;
    }

    public void setMemberPhone(String memberPhone) {
        member_phone = memberPhone;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public String toString() {
        // Leaves out photo, phone, organisation and share size, and starts with the fixed text
        // "UserInfoData".
        return "UserInfoData [member_email=" + member_email + ", " + " size=" + size
                + ", member_id=" + member_id + ", member_type=" + member_type
                + ", member_name=" + member_name + ", member_title=" + member_title + "]";
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getShareSize() {
        return shareSize;
    }

    public void setShareSize(long shareSize) {
        this.shareSize = shareSize;
    }

    public int getFromOrgId() {
        return from_org_id;
    }

    public void setFromOrgId(int from_org_id) {
        this.from_org_id = from_org_id;
    }

    public String getFromOrgName() {
        return from_org_name;
    }

    public void setFromOrgName(String from_org_name) {
        this.from_org_name = from_org_name;
    }

}
