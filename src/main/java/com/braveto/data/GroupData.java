/*
 * Models a group in two JSON layouts. create fills id, name and member_count, while
 * createShareGroupData fills group_id, group_name, group_count and the delete/edit permission
 * flags. Both return null for a null object, so callers must check the result. Fields of the other
 * layout keep their Java defaults (0, false, null). isSelected is never read from JSON and changes
 * only through setSelected.
 */
package com.braveto.data;

import org.json.JSONObject;

public class GroupData {
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_MEMBER_COUNT = "member_count";

    private static final String KEY_GROUP_NAME = "group_name";
    private static final String KEY_DEL_ENABLE = "del_enable";
    private static final String KEY_GROUP_ID = "group_id";
    private static final String KEY_EDIT_ENABLE = "edit_enable";
    private static final String KEY_GROUP_COUNT = "group_count";

    /**
     * Fields filled by create, except isSelected, which holds selection state set by callers.
     */
    private String name;
    private int id;
    private int memberCount;
    private boolean isSelected;

    /** 相关功能开启状态(是否可删除) */
    private boolean delEnable;

    /** 相关功能开启状态(是否可修改) */
    private boolean editEnable;

    /** 分组的名称 */
    private String groupName;

    /** 分组成员个数 */
    private int groupCount;

    /** id */
    private int groupId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * Missing keys become 0 or "", e.g. {"id":3,"name":"A"} gives id 3, name "A" and memberCount
     * 0.
     */
    public static GroupData create(JSONObject itemJSON) {
        GroupData data = null;

        if (null != itemJSON) {

            data = new GroupData();

            data.setId(itemJSON.optInt(KEY_ID));
            data.setMemberCount(itemJSON.optInt(KEY_MEMBER_COUNT));
            data.setName(itemJSON.optString(KEY_NAME));

        }

        return data;
    }

    /**
     * 创建构建一个分享分组的数据对象
     */
    public static GroupData createShareGroupData(JSONObject itemJSON) {
        GroupData data = null;

        if (null != itemJSON) {

            data = new GroupData();

            data.setGroupName(itemJSON.optString(KEY_GROUP_NAME));
            // A permission is on only when its field is exactly 1, and 0, 2 or a missing key all
            // give false. For example, del_enable 1 with edit_enable 0 allows delete but not edit.
            data.setDelEnable(itemJSON.optInt(KEY_DEL_ENABLE) == 1 ? true : false);
            data.setGroupId(itemJSON.optInt(KEY_GROUP_ID));
            data.setEditEnable(itemJSON.optInt(KEY_EDIT_ENABLE) == 1 ? true : false);
            // group_count is this layout's member count and is separate from memberCount, which
            // only create fills.
            data.setGroupCount(itemJSON.optInt(KEY_GROUP_COUNT));
        }

        return data;
    }

    public boolean isDelEnable() {
        return delEnable;
    }

    public void setDelEnable(boolean delEnable) {
        this.delEnable = delEnable;
    }

    public boolean isEditEnable() {
        return editEnable;
    }

    public void setEditEnable(boolean editEnable) {
        this.editEnable = editEnable;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getGroupCount() {
        return groupCount;
    }

    public void setGroupCount(int groupCount) {
        this.groupCount = groupCount;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

}
