/*
 * Holds one shared-file entry parsed from a JSON object. create copies every key with optInt,
 * optLong or optString, so absent keys become 0 or "" instead of throwing, and it returns null
 * only for a null object. The two path getters append "/" when dir is 1. Directories therefore
 * come out marked by a trailing slash, while the stored paths stay as received.
 */
package com.braveto.data;

import org.json.JSONObject;

public class RelativeShareData {
    private static final String KEY_DATELINE = "dateline";

    private static final String KEY_DIR = "dir";

    private static final String KEY_FILEHASH = "filehash";

    private static final String KEY_FULLPATH = "fullpath";

    private static final String KEY_FILENAME = "filename";

    private static final String KEY_FROM_FULLPATH = "from_fullpath";

    private static final String KEY_FROM_MEMBER_ID = "from_member_id";

    private static final String KEY_FROM_MEMBER_NAME = "from_member_name";

    private static final String KEY_ICON = "icon";

    private static final String KEY_FAVORITES = "favorites";

    private static final String KEY_MOUNT_ID = "mount_id";

    private static final String KEY_RIGHTS = "rights";

    private static final String KEY_RIGHTS_NAME = "rights_name";

    private static final String KEY_SIZE = "size";
    
    private static final String KEY_ORG_SHARE = "org_share";
    
    /**
     * orgShare starts at -1 on a bare instance, but create always overwrites it, with 0 when
     * "org_share" is missing.
     */
    private int orgShare = -1;

    private long size;

    private String fileName;

    private String fileHash;

    private int mountId;

    private String fullPath;

    private String fromFullPath;

    private String rightsName;

    private String fromMemberName;

    private String icon;

    private int rights;

    private int dir;

    private int fromMemberId;

    /**
     * create sets this only when "favorites" equals exactly 1; any other value, such as 2, or a
     * missing key gives false.
     */
    private boolean isfavourate;

    private long dateline;
    
    /**
     * Not read from JSON: only setNoData changes it, so it is false after create.
     */
    private boolean noData;

    public int getFromMemberId() {
        return fromMemberId;
    }

    public void setFromMemberId(int fromMemberId) {
        this.fromMemberId = fromMemberId;
    }

    public String getFromMemberName() {
        return fromMemberName;
    }

    public void setFromMemberName(String fromMemberName) {
        this.fromMemberName = fromMemberName;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public int getMountId() {
        return mountId;
    }

    public void setMountId(int mountId) {
        this.mountId = mountId;
    }

    public boolean isIsfavourate() {
        return isfavourate;
    }

    public void setIsfavourate(boolean isfavourate) {
        this.isfavourate = isfavourate;
    }

    /**
     * Example: fullPath "a/b" returns "a/b/" when dir is 1 and "a/b" when dir is 0. If fullPath is
     * null, string concatenation yields "null" plus the suffix.
     */
    public String getFullPath() {
        return fullPath + (dir == 1 ? "/" : "");
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    /**
     * Uses the same trailing-slash rule as getFullPath. setFromFullPath stores its argument
     * unchanged, so feeding a getter result back into the setter for a directory yields a double
     * slash, for example "a//".
     */
    public String getFromFullPath() {
        return fromFullPath + (dir == 1 ? "/" : "");
    }

    public void setFromFullPath(String fromFullPath) {
        this.fromFullPath = fromFullPath;
    }

    public int getRights() {
        return rights;
    }

    public void setRights(int rights) {
        this.rights = rights;
    }

    public String getRightsName() {
        return rightsName;
    }

    public void setRightsName(String rightsName) {
        this.rightsName = rightsName;
    }

    public int getDir() {
        return dir;
    }

    public void setDir(int dir) {
        this.dir = dir;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }

    public RelativeShareData() {
    }

    /**
     * dateline and size use optLong so values beyond the int range are kept; a missing or
     * non-numeric value yields 0.
     */
    public static RelativeShareData create(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        RelativeShareData data = new RelativeShareData();
        data.setDateline(obj.optLong(KEY_DATELINE));
        data.setDir(obj.optInt(KEY_DIR));
        data.setFileHash(obj.optString(KEY_FILEHASH));
        data.setFileName(obj.optString(KEY_FILENAME));
        data.setFromFullPath(obj.optString(KEY_FROM_FULLPATH));
        data.setFromMemberId(obj.optInt(KEY_FROM_MEMBER_ID));
        data.setFromMemberName(obj.optString(KEY_FROM_MEMBER_NAME));
        data.setFullPath(obj.optString(KEY_FULLPATH));
        data.setIcon(obj.optString(KEY_ICON));
        data.setIsfavourate(obj.optInt(KEY_FAVORITES) == 1);
        data.setMountId(obj.optInt(KEY_MOUNT_ID));
        data.setRights(obj.optInt(KEY_RIGHTS));
        data.setRightsName(obj.optString(KEY_RIGHTS_NAME));
        data.setSize(obj.optLong(KEY_SIZE));
        data.setOrgShare(obj.optInt(KEY_ORG_SHARE));
        return data;
    }

    public boolean isNoData() {
        return noData;
    }

    public void setNoData(boolean noData) {
        this.noData = noData;
    }

    public int getOrgShare() {
        return orgShare;
    }

    public void setOrgShare(int orgShare) {
        this.orgShare = orgShare;
    }
    
}
