/*
 * Parses a reply describing content to share into ShareContentData. create returns null when
 * "response" is not a JSON object; otherwise it stores the status from "code". On 200 it copies
 * the title, content, url, img and qr keys into the fields; any other status keeps only error_code
 * and error_msg.
 */
package com.braveto.data;

import android.os.Bundle;

import org.json.JSONObject;

public class ShareContentData extends BaseData {
    
    public static final String KEY_TITLE = "title";
    
    public static final String KEY_CONTENT = "content";
    
    public static final String KEY_URL = "url";
    
    public static final String KEY_IMG = "img";
    
    public static final String KEY_QR = "qr";

    private static final String KEY_ERRORCODE = "error_code";

    private static final String KEY_ERRORMSG = "error_msg";
    
    /**
     * All five string fields start as "", and create on 200 overwrites each with optString, which
     * also yields "" for an absent key.
     */
    private String title = "";
    
    private String content = "";
    
    private String url = "";
    
    private String img = "";
    
    private String qr = "";

    /**
     * Example: code 200 with {"title":"T","qr":"Q"} gives title "T", qr "Q" and "" for content,
     * url and img; code 403 leaves all five as "" and sets only the error fields.
     */
    public static ShareContentData create(Bundle bundle) {
        JSONObject json = null;
        try {
            json = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }
        if (json == null) {
            return null;
        } else {
            ShareContentData scd = new ShareContentData();
            // A missing "code" reads as 0 and is handled as an error status.
            int code = bundle.getInt("code");
            scd.setCode(code);
            if (code == 200) {
                scd.setTitle(json.optString(KEY_TITLE));
                scd.setContent(json.optString(KEY_CONTENT));
                scd.setUrl(json.optString(KEY_URL));
                scd.setImg(json.optString(KEY_IMG));
                scd.setQr(json.optString(KEY_QR));
            } else {
                scd.setErrorCode(json.optInt(KEY_ERRORCODE));
                scd.setErrorMsg(json.optString(KEY_ERRORMSG));
            }
            return scd;
        }
    }
    
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
    
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    
    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }
    
    public String getQr() {
        return qr;
    }

    public void setQr(String qr) {
        this.qr = qr;
    }

}
