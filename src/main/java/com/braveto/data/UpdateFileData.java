/*
 * Represents one update record: a type and act value, a sort content string, the acting member's
 * id, name and photo, a dateline, a count and the files involved. create reads these from a JSON
 * object with defaults of 0 or empty string, builds the file list through
 * FileData.createLastUpdate, and pads an empty list with a single placeholder FileData flagged as
 * an empty update, so after create the list always has at least one element.
 */
package com.braveto.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateFileData {
	private static final String KEY_TYPE = "type";
	private static final String KEY_ACT = "act";
	private static final String KEY_ACT_SORT_CONTENT = "act_sort_content";
	private static final String KEY_MEMBER_ID = "member_id";
	private static final String KEY_MEMBER_NAME = "member_name";
	private static final String KEY_MEMBER_PHOTO = "member_photo";
	private static final String KEY_DATELINE = "dateline";
	private static final String KEY_COUNT = "count";
	private static final String KEY_FILES = "files";
	private int type;
	private int act;
	private String actSortContent;
	private int memberId;
	private String memberName;
	private String memberPhoto;
	private long dateline;
	private int count;
	private ArrayList<FileData> fileList;
	
	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getAct() {
		return act;
	}
	public void setAct(int act) {
		this.act = act;
	}
	public String getActSortContent() {
		return actSortContent;
	}
	public void setActSortContent(String actSortContent) {
		this.actSortContent = actSortContent;
	}
	public int getMemberId() {
		return memberId;
	}
	public void setMemberId(int memberId) {
		this.memberId = memberId;
	}
	public String getMemberName() {
		return memberName;
	}
	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}
	public String getMemberPhoto() {
		return memberPhoto;
	}
	public void setMemberPhoto(String memberPhoto) {
		this.memberPhoto = memberPhoto;
	}
	public long getDateline() {
		return dateline;
	}
	public void setDateline(long dateline) {
		this.dateline = dateline;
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
	public static UpdateFileData create(JSONObject json){
		if(json == null) { return null; }
		UpdateFileData item = new UpdateFileData();
		item.setActSortContent(json.optString(KEY_ACT_SORT_CONTENT, ""));
		item.setType(json.optInt(KEY_TYPE));
		item.setAct(json.optInt(KEY_ACT));
		// count is taken as sent and is not derived from the size of the files array.
		item.setCount(json.optInt(KEY_COUNT, 0));
		item.setDateline(json.optInt(KEY_DATELINE, 0));
		item.setMemberId(json.optInt(KEY_MEMBER_ID, 0));
		item.setMemberName(json.optString(KEY_MEMBER_NAME, ""));
		item.setMemberPhoto(json.optString(KEY_MEMBER_PHOTO, ""));
		ArrayList<FileData> fileList = new ArrayList<FileData>();
		JSONArray array = json.optJSONArray(KEY_FILES);
		// When files is absent the empty list is stored now and padded below; it is the same list
		// object, so the later setFileList just stores it again.
		if(array == null) {
			item.setFileList(fileList);
		}else {
			for(int i=0;i<array.length();i++) {
				JSONObject temp = array.optJSONObject(i);
				// Every array slot is added in order, one FileData per element, with no null check
				// here.
				FileData file = FileData.createLastUpdate(temp);
				fileList.add(file);
			}
		}
		// For example files absent or [] both end as a one-element list whose only item has
		// emptyUpdate set, while files holding two objects gives two items and no placeholder.
		if(fileList.size()==0){//布局样式，需添加一个虚拟数据
			FileData goneFile = new FileData();
			goneFile.setEmptyUpdate(true);
			fileList.add(goneFile);
		}
		item.setFileList(fileList);
		return item;
	}
}
