/*
 * Parses one page of a message list response. It also records the earlier timestamp the request
 * started from and the position where results belong, so a callback can merge them into the
 * displayed list. On code 200 it reads count, dateline, more and the MessageData items, and on any
 * other code it reads error_code and error_msg. It keeps its own code and error fields rather than
 * extending BaseData like the other list types.
 */
package com.braveto.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageListData {
    private static final String KEY_DATELINE = "dateline";
    private static final String KEY_COUNT = "count";
    private static final String KEY_LIST = "list";
    private static final String KEY_MORE = "more";
    private static final String KEY_ERRORCODE = "error_code";
    private static final String KEY_ERRORMSG = "error_msg";

    /**
     * error_code and error_msg are exposed through the Errno-named accessors.
     */
    private int code;
    private int error_code;
    private String error_msg;
    private int count;
    private int dateline;
    /**
     * Server-supplied paging flag kept as an int, which is -1 when the key is absent.
     */
    private int more;
    // 上一次请求返回列表 列表button 下一页存储的上次列表时间戳
    private int dateline_last;
    /// 下载返回的列表 也要知道 是从 哪个时间戳上请求的 ，这样界面回调中才方便加入列表
    private int position;// 返回数据需要插入的位置

    private ArrayList<MessageData> messageList;

    /**
     * dateline_last and position come from the caller, not the response. They are stored only on a
     * 200 response, so on errors both stay 0. A body that is not a JSON object returns null.
     */
    public static MessageListData create(Bundle b, int dateline_last, int position) {
        MessageListData data = null;

        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(b.getString("response"));
        } catch (Exception e) {
        }

        if (null == jsonObject) {
            return data;
        }

        data = new MessageListData();

        int code = b.getInt("code");
        data.setCode(code);

        if (code == 200) {
            data.setPosition(position);
            data.setDateline_last(dateline_last);

            // The -1 fallbacks mark absent fields, e.g. the body {"list":[]} gives count -1,
            // dateline -1, more -1 and an empty list.
            data.setCount(jsonObject.optInt(KEY_COUNT, -1));
            data.setDateline(jsonObject.optInt(KEY_DATELINE, -1));
            data.setMore(jsonObject.optInt(KEY_MORE, -1));

            JSONArray jsonArray = jsonObject.optJSONArray(KEY_LIST);

            // Without a "list" array messageList stays null rather than empty.
            if (null != jsonArray) {

                ArrayList<MessageData> list = new ArrayList<MessageData>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject itemJSON = jsonArray.optJSONObject(i);

                    MessageData oData = MessageData.create(itemJSON);

                    if (null != oData) {
                        list.add(oData);
                    }
                }

                data.setMessageList(list);
            }

        } else {
            data.setErrnoCode(jsonObject.optInt(KEY_ERRORCODE));
            data.setErrnoMsg(jsonObject.optString(KEY_ERRORMSG));
        }

        return data;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getErrnoCode() {
        return error_code;
    }

    public void setErrnoCode(int errno_code) {
        this.error_code = errno_code;
    }

    public String getErrnoMsg() {
        return error_msg;
    }

    public void setErrnoMsg(String errno_msg) {
        this.error_msg = errno_msg;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getDateline() {
        return dateline;
    }

    public void setDateline(int dateline) {
        this.dateline = dateline;
    }

    public ArrayList<MessageData> getMessageList() {
        return messageList;
    }

    public void setMessageList(ArrayList<MessageData> messageList) {
        this.messageList = messageList;
    }

    public int getMore() {
        return more;
    }

    public void setMore(int more) {
        this.more = more;
    }

    public int getDateline_last() {
        return dateline_last;
    }

    public void setDateline_last(int dateline_last) {
        this.dateline_last = dateline_last;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

}
