/*
 * Parses an OAuth token response from a Bundle. On code 200 it reads the access token, its
 * lifetime and the refresh token, and on any other code it reads the error string. Setting the
 * refresh token also persists it through Config with the application instance, so parsing a
 * success response has that side effect. getError turns the stored error code into a Chinese
 * message for the user, while getErrorDesc returns the raw value.
 */
package com.braveto.data;

import android.os.Bundle;

import com.braveto.Config;
import com.braveto.GKApplication;

import org.json.JSONObject;

public class OauthData {
    private static final String ACCESS_TOKEN = "access_token";
    private static final String EXPIRES_IN = "expires_in";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String ERROR = "error";

    /**
     * Stays 0 until create copies the Bundle's code.
     */
    private int code = 0;
    private String error;
    private String access_token;
    private int expires_in;
    private String refresh_token;

    public static OauthData create(Bundle data) {
        OauthData oauthData = null;

        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(data.getString("response"));
        } catch (Exception e) {
        }
        // A body that is not a JSON object returns null before any field or preference is touched.
        if (null == jsonObject)
            return oauthData;

        oauthData = new OauthData();
        int code = data.getInt("code");
        oauthData.setCode(code);

        if (code == 200) { // 成功返回
            oauthData.setToken(jsonObject.optString(ACCESS_TOKEN));
            oauthData.setExpires_in(jsonObject.optInt(EXPIRES_IN));
            // optString yields "" for a missing refresh_token, and that value is still passed to
            // Config.saveRefreshToken.
            oauthData.setRefresh_token(jsonObject.optString(REFRESH_TOKEN));
        } else {
            oauthData.setError(jsonObject.optString(ERROR));
        }

        return oauthData;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getToken() {
        return access_token;
    }

    public void setToken(String token) {
        this.access_token = token;
    }

    public int getExpires_in() {
        return expires_in;
    }

    public void setExpires_in(int expires_in) {
        this.expires_in = expires_in;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        // Saves before assigning, so every call persists the argument, including calls made
        // outside create.
        Config.saveRefreshToken(GKApplication.getInstance(), refresh_token);
        this.refresh_token = refresh_token;
    }

    /**
     * Maps known OAuth error codes to messages. Any other value, including "" from a missing
     * field, gets the generic "please retry" message.
     */
    public String getError() {
        if (error.equals("invalid_request")) {
            return "请求无效";
        }

        if (error.equals("invalid_client")) {
            return "当前客户端版本已不能使用，请升级到最新版本";
        }

        if (error.equals("invalid_grant")) {
            return "邮箱或密码错误";
        }

        if (error.equals("unauthorized_client")) {
            return "该设备已限制使用";
        }

        if (error.equals("access_denied")) {
            return "您的客户端已被限制登录";
        }

        return "请求失败，请重试";
    }
    
    public String getErrorDesc() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "OauthData [code=" + code + ", error=" + error + ", token=" + access_token + "]";
    }

}
