/*
 * Parses a member list response into three role buckets, stored in a SparseArray keyed by the
 * MemberData role constants. On code 200 the body must be a JSON array of members. Otherwise it
 * must be a JSON object carrying error_code and error_msg. A body that does not parse into the
 * expected shape makes create return null, even though a data object was already built.
 */
package com.braveto.data;

import android.os.Bundle;
import android.util.SparseArray;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberListData extends BaseData {
    /**
     * Keyed by role constant; a key that was never put reads back as null.
     */
    private SparseArray<ArrayList<MemberData>> mMemberDataSparse = new SparseArray<ArrayList<MemberData>>();

    /**
     * The three role keys in admin, admin-member, member order, for callers that walk every
     * bucket.
     */
    public static final int[] memberType = {
            MemberData.MEMBER_TYPE_ADMIN, MemberData.MEMBER_TYPE_ADMINMEMBER, MemberData.MEMBER_TYPE_MEMBER
    };

    public static MemberListData create(Bundle b) {
        MemberListData data = null;

        data = new MemberListData();
        int code = b.getInt("code");
        data.setCode(code);
        // On success the body is parsed as an array, not as an object as in the error branch.
        if (code == 200) { // show list

            JSONArray jsContent = null;
            try {
                jsContent = new JSONArray(b.getString("response"));
            } catch (Exception e) {
            }
            if (null == jsContent) {
                return null;
            }

            ArrayList<MemberData> mAdminList = new ArrayList<MemberData>();
            ArrayList<MemberData> mAdminMemberList = new ArrayList<MemberData>();
            ArrayList<MemberData> mNormalMemberList = new ArrayList<MemberData>();

            for (int i = 0; i < jsContent.length(); i++) {
                JSONObject jsObj = jsContent.optJSONObject(i);

                MemberData oData = MemberData.create(jsObj);
                if (oData != null) {

                    // Members whose type is -1 or any other value outside 0..2 fall to default and
                    // are left out of every bucket.
                    switch (oData.getMemberType()) {

                        case MemberData.MEMBER_TYPE_ADMIN:
                            mAdminList.add(oData);
                            break;

                        case MemberData.MEMBER_TYPE_ADMINMEMBER:
                            mAdminMemberList.add(oData);
                            break;

                        case MemberData.MEMBER_TYPE_MEMBER:
                            mNormalMemberList.add(oData);
                            break;

                        default:
                            break;
                    }

                }
            }

            // All three buckets are stored even when empty, so after a successful parse
            // getMemberList returns a non-null list for each role constant.
            data.setMemberList(MemberData.MEMBER_TYPE_ADMIN, mAdminList);
            data.setMemberList(MemberData.MEMBER_TYPE_ADMINMEMBER, mAdminMemberList);
            data.setMemberList(MemberData.MEMBER_TYPE_MEMBER, mNormalMemberList);

        } else {
            JSONObject jsonObject = null;

            try {
                jsonObject = new JSONObject(b.getString("response"));
            } catch (Exception e) {
            }

            if (null == jsonObject) {
                return null;
            }

            data.setErrorCode(jsonObject.optInt("error_code"));
            data.setErrorMsg(jsonObject.optString("error_msg"));
        }

        return data;
    }

    public static MemberListData createContact(Bundle b) {
        MemberListData data = null;

        return data;
    }

    /**
     * Returns null for a type with no stored list, such as a value other than the three role
     * constants or any role after a non-200 response.
     */
    public ArrayList<MemberData> getMemberList(int type) {
        return mMemberDataSparse.get(type);
    }

    public void setMemberList(int type, ArrayList<MemberData> list) {
        mMemberDataSparse.put(type, list);
    }

}
