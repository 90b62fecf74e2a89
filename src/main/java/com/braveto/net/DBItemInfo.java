/*
 * Holds one transfer record as plain fields that are filled once by the constructor; after that,
 * only the URI can be changed, through setUri. Identity rests on the row id alone, because equals
 * and hashCode both read only mId. So two records that have the same id but different files count
 * as the same key in sets and maps.
 */
package com.braveto.net;

public class DBItemInfo {
    /**
     * The row id, and the only field read by equals and hashCode.
     */
    public long mId;
    
    //file url
    String mUri;
    String mfilehash;
    
    public String mFileName;

    // mime type
    String mMimeType;

    // title
    String mTtitle;
    // status
    int mStatus;
    // type
    int mType;
    // lastmodify
    long mLastModify;
    // current byte
    long mCurrentBytes;
    // total byte
    long mTotalBytes;

    int mOperation;

    // server path
    String mServerPath;

    // mount id
    int mMountId;

    // flag of sync
    int mSync;
    
    String mFileVersion;

    /**
     * The parameter order differs from the order the fields are declared in, so check each
     * argument's position against the parameter list when calling. Values are stored as given,
     * without any checks.
     */
    public DBItemInfo(long id, String uri, String fileName, String mimeType, String title, int status, int type,
            long lastModify, String filehash, long currentBytes, long totalBytes, int operation, String serverPath,
            int mountId, int sync, String fileVersion) {
        this.mId = id;
        this.mfilehash = filehash;
        this.mTotalBytes = totalBytes;
        this.mCurrentBytes = currentBytes;
        this.mLastModify = lastModify;
        this.mType = type;
        this.mStatus = status;
        this.mTtitle = title;
        this.mUri = uri;
        this.mMimeType = mimeType;
        this.mFileName = fileName;
        this.mOperation = operation;
        this.mServerPath = serverPath;
        this.mMountId = mountId;
        this.mSync = sync;
        this.mFileVersion = fileVersion;
    }

    /**
     * Builds debug text with one "name is:value" line per field. It covers every field except
     * mOperation and mSync.
     */
    public String toString() {
        String result = "";
        result += "mId is:" + mId + "\n";
        result += "mFilehash is:" + mfilehash + "\n";
        result += "mTotalBytes is:" + mTotalBytes + "\n";
        result += "mCurrentBytes is:" + mCurrentBytes + "\n";
        result += "mLastModify is:" + mLastModify + "\n";
        result += "mType is:" + mType + "\n";
        result += "mStatus is:" + mStatus + "\n";
        result += "mTtitle is:" + mTtitle + "\n";
        result += "mUri is:" + mUri + "\n";
        result += "mMimeType is:" + mMimeType + "\n";
        result += "mFileName is:" + mFileName + "\n";
        result += "mServerPath is:" + mServerPath + "\n";
        result += "mMountId is:" + mMountId + "\n";
        result += "mFileVersion is:" + mFileVersion + "\n";
        return result;
    }

    public void setUri(String newUri) {
        this.mUri = newUri;
    }

    /**
     * Returns true only when the other object is a DBItemInfo with the same mId; null fails the
     * instanceof check and gives false.
     */
    public boolean equals(Object object) {
        if (object instanceof DBItemInfo) {
            return ((DBItemInfo) object).mId == this.mId;
        }
        return false;
    }

    /**
     * Long.hashCode folds the 64-bit id into an int as (int)(id ^ (id >>> 32)), so id 5 hashes to
     * 5. This matches equals, because equal ids give equal hashes.
     */
    @Override
    public int hashCode() {
        Long lid = new Long(this.mId);
        return lid.hashCode();
    }

}
