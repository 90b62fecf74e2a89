/*
 * Holds one reminder entry parsed from JSON, together with its comments. create copies the scalar
 * keys with optInt, optLong and optString and converts "operational" to a boolean. It falls back
 * to "photourl" when "member_photo" is empty, and builds the comment list by passing each element
 * of "comments" to CommentsData.create. isSelected and auth are not read from JSON and change only
 * through their setters.
 */
package com.braveto.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemindData {

    private static final String KEY_ID = "id";

    private static final String KEY_MEMBER_NAME = "member_name";

    private static final String KEY_TEXT = "text";

    private static final String KEY_DATELINE = "dateline";

    private static final String KEY_MEMBER_PHOTO = "member_photo";

    private static final String KEY_MEMBER_EMAIL = "member_email";

    private static final String KEY_COMMENTS = "comments";

    private static final String KEY_OPERATIONAL = "operational";

    private static final String KEY_PHOTO_URL = "photourl";

    private int id;

    /**
     * Starts as "", and create replaces it with optString, which also gives "" when the key is
     * absent.
     */
    private String memberName = "";

    private String text;

    private long dateline;

    private String memberPhoto;

    private String memberEmail;

    /**
     * Stays null when "comments" is missing or not an array; an empty array gives an empty list.
     */
    private ArrayList<CommentsData> commentsList;

    private boolean isSelected;

    private boolean operational;

    private int auth;
    
    public int getAuth() {
        return auth;
    }

    public void setAuth(int auth) {
        this.auth = auth;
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

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * obj is dereferenced without a check, so it must be non-null; the method never returns null.
     */
    public static RemindData create(JSONObject obj) {
        RemindData or = new RemindData();
        or.setId(obj.optInt(KEY_ID));
        or.setMemberName(obj.optString(KEY_MEMBER_NAME));
        or.setText(obj.optString(KEY_TEXT));
        or.setDateline(obj.optLong(KEY_DATELINE,0));
        or.setMemberPhoto(obj.optString(KEY_MEMBER_PHOTO));
        or.setMemberEmail(obj.optString(KEY_MEMBER_EMAIL));
        // Only the value 1 gives true; 0, 2 or a missing key give false.
        or.setOperational(obj.optInt(KEY_OPERATIONAL) == 1 ? true : false);
        // optString returns "" for a missing key, so the isEmpty test is what triggers the
        // fallback. Example: {"member_photo":"","photourl":"p.png"} stores "p.png"; if both keys
        // are missing, the photo stays "".
        if (or.getMemberPhoto() == null || or.getMemberPhoto().isEmpty()) {
            or.setMemberPhoto(obj.optString(KEY_PHOTO_URL));
        }
        JSONArray array = obj.optJSONArray(KEY_COMMENTS);
        if (array != null) {
            ArrayList<CommentsData> cdList = new ArrayList<CommentsData>();
            for (int i = 0; i < array.length(); i++) {
                // Elements that are not objects come back null here and are passed on to
                // CommentsData.create as is; the null check below drops any null result.
                JSONObject object = array.optJSONObject(i);
                CommentsData cd = CommentsData.create(object);
                if (cd != null) {
                    cdList.add(cd);
                }
            }
            or.setCommentsList(cdList);
        }
        return or;
    }

    /**
     * Prints the six scalar fields one per line and leaves out operational, auth, isSelected and
     * the comments.
     */
    @Override
    public String toString() {
        String strResult = "";
        strResult += "id is:" + id + "\n";
        strResult += "member_name is:" + memberName + "\n";
        strResult += "text is:" + text + "\n";
        strResult += "dateline is:" + dateline + "\n";
        strResult += "memberPhoto is:" + memberPhoto + "\n";
        strResult += "memberEmail is:" + memberEmail + "\n";
        return strResult;
    }

    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }

    public String getMemberPhoto() {
        return memberPhoto;
    }

    public void setMemberPhoto(String memberPhoto) {
        this.memberPhoto = memberPhoto;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public String getMemberEmail() {
        return memberEmail;
    }

    public void setMemberEmail(String memberEmail) {
        this.memberEmail = memberEmail;
    }

    public ArrayList<CommentsData> getCommentsList() {
        return commentsList;
    }

    public void setCommentsList(ArrayList<CommentsData> commentsList) {
        this.commentsList = commentsList;
    }

    public boolean isOperational() {
        return operational;
    }

    public void setOperational(boolean operational) {
        this.operational = operational;
    }
}
