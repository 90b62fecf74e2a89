/*
 * Parses one extension entry (name, picture, URL and sso flag) from a JSON object. create returns
 * null for a null object and otherwise sets every field, with missing strings becoming "".
 */
package com.braveto.data;

import org.json.JSONObject;

public class LeftExtendData extends BaseData {
    private static final String KEY_NAME = "name";
    private static final String KEY_PIC = "pic";
    private static final String KEY_URL = "url";
    private static final String KEY_SSO = "sso";

    private String name;
    private String pic;
    private String url;
    private boolean isSso;

    public static LeftExtendData create(JSONObject jsonObject) {
        LeftExtendData data = null;

        if (null != jsonObject) {

            data = new LeftExtendData();

            data.setName(jsonObject.optString(KEY_NAME));
            data.setPic(jsonObject.optString(KEY_PIC));
            data.setUrl(jsonObject.optString(KEY_URL));
            // sso is on only for the integer 1, and any other value or a missing key gives false.
            data.setSso(jsonObject.optInt(KEY_SSO) == 1 ? true : false);
        }

        return data;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isSso() {
        return isSso;
    }

    public void setSso(boolean isSso) {
        this.isSso = isSso;
    }

}
