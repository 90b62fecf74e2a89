/*
 * Builds the library listing result from a response Bundle. It reads "code" and parses "response"
 * as a JSON object, then on 200 fills the count and the FileData items, and on any other code
 * fills the error code and message. It returns null only when the body is missing or is not a JSON
 * object.
 */
package com.braveto.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 资料库列表返回的数据model
 */
public class LibraryListData extends BaseData {
    
    /** 文件列表 */
    private static final String KEY_LIST = "list";
    
    /** 资料总数据 */
    private static final String KEY_COUNT = "count";
    
    /** 资料列表数量 */
    private int count;
    
    /** 文件数据列表数据 */
    private ArrayList<FileData> fileList;

    public static LibraryListData create(Bundle b) {
        LibraryListData data = null;
        
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(b.getString("response"));
        } catch (Exception e) {
        }
        
        if (jsonObject == null) {
            return data;
        }
        
        data = new LibraryListData();
        int code = b.getInt("code");
        data.setCode(code);
        
        // Only status 200 reads the payload, so on other codes fileList stays null and count stays
        // 0.
        if (code == 200) {
            data.setCount(jsonObject.optInt(KEY_COUNT));
            
            JSONArray jsonArray = jsonObject.optJSONArray(KEY_LIST);
            // Without a "list" array fileList also stays null, so callers must tell a null list
            // apart from an empty one.
            if (jsonArray != null) {
                ArrayList<FileData> list = new ArrayList<FileData>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject itemJSON = jsonArray.optJSONObject(i);
                    FileData fileData = FileData.createFileLibrary(itemJSON);
                    // Items for which FileData.createFileLibrary returns null are skipped.
                    // fileList can then be shorter than the array, and the server's count need not
                    // match its size.
                    if (fileData != null) {
                        list.add(fileData);
                    }
                }
                
                data.setFileList(list);
            }
        } else {
            data.setErrorCode(jsonObject.optInt("error_code"));
            data.setErrorMsg(jsonObject.optString("error_msg"));
        }
        
        return data;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public ArrayList<FileData> getFileList() {
        return fileList;
    }

    public void setFileList(ArrayList<FileData> fileList) {
        this.fileList = fileList;
    }

}
