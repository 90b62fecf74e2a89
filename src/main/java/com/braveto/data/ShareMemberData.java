/*
 * Holds one sharing entry parsed from a JSON object: a rights level with its display name and
 * description, an add flag, a count, and lists of member contacts and groups. create is the entry
 * point and always leaves both lists non-null, while an instance made with new starts with null
 * lists. The two array helpers turn those lists into string arrays of member emails and group ids,
 * one slot per list element in the same order.
 */
package com.braveto.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareMemberData {
	private static final String KEY_RIGHTS = "rights";
	private static final String KEY_ADD_ENABLE = "add_enable";
	private static final String KEY_COUNT = "count";
	private static final String KEY_MEMBERS = "members";
	private static final String KEY_GROUPS = "groups";
	private static final String KEY_RIGHTS_NAME = "rights_name";
	private static final String KEY_RIGHTS_DESCRIPTION = "rights_description";
	/**
	 * Raw rights value as stored; reads go through getRights, which narrows it to the range 0 to
	 * 2.
	 */
	private int rights;
	public int getRights() {
		// Any value outside 0..2 reads back as 0, so a stored 3 or -1 gives 0 while 2 gives 2; the
		// field itself keeps the raw value.
		if(rights<0 || rights > 2) {
			return 0;
		}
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

	public String getRightsDescription() {
		return rightsDescription;
	}

	public void setRightsDescription(String rightsDescription) {
		this.rightsDescription = rightsDescription;
	}

	private String rightsName;
	private String rightsDescription;
	private boolean addEnable;
	private int count;
	private ArrayList<ContactData> memberList;
	private ArrayList<GroupData> groupList;

	public boolean isAddEnable() {
		return addEnable;
	}

	public void setAddEnable(boolean addEnable) {
		this.addEnable = addEnable;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public ArrayList<ContactData> getMemberList() {
		return memberList;
	}
	
	public String[] getMemberEmailArray(){
		// The array length equals the list size, so a null list gives an empty array rather than
		// null; slot i holds the email of member i.
		String[] array = new String[memberList==null?0:memberList.size()];
		if(memberList!=null&&memberList.size()>0){
			for (int i = 0; i < memberList.size(); i++) {
				array[i] = memberList.get(i).getEmail();
			}
		}
		return array;
	}
	
	public String[] getGroupiddArray(){
		String[] array = new String[groupList==null?0:groupList.size()];
		if(groupList!=null&&groupList.size()>0){
			for (int i = 0; i < groupList.size(); i++) {
				// Group ids become strings by concatenation, so an id of 42 becomes "42".
				array[i] = groupList.get(i).getGroupId()+"";
			}
		}
		return array;
	}

	public void setMemberList(ArrayList<ContactData> memberList) {
		this.memberList = memberList;
	}

	public ArrayList<GroupData> getGroupList() {
		return groupList;
	}

	public void setGroupList(ArrayList<GroupData> groupList) {
		this.groupList = groupList;
	}

	public static ShareMemberData create(JSONObject json) {
		if (json == null) {
			return null;
		}
		ShareMemberData shareMemberData = new ShareMemberData();
		shareMemberData.setRights(json.optInt(KEY_RIGHTS));
		// Only an add_enable value of exactly 1 counts as enabled; a missing key reads as 0 and
		// gives false.
		shareMemberData.setAddEnable(json.optInt(KEY_ADD_ENABLE)==1);
		shareMemberData.setCount(json.optInt(KEY_COUNT));
		shareMemberData.setRightsName(json.optString(KEY_RIGHTS_NAME));
		shareMemberData.setRightsDescription(json.optString(KEY_RIGHTS_DESCRIPTION));

		JSONArray membersArray = json.optJSONArray(KEY_MEMBERS);
		// Entries that are not JSON objects, or for which the contact factory returns null, are
		// skipped, so the list can be shorter than the JSON array.
		if (membersArray != null) {
			ArrayList<ContactData> members = new ArrayList<ContactData>();
			for (int i = 0; i < membersArray.length(); i++) {
				JSONObject jsonObj = membersArray.optJSONObject(i);
				ContactData member = ContactData.createShareMemeber(jsonObj);
				if (member != null) {
					members.add(member);
				}
			}
			shareMemberData.setMemberList(members);
		}else{
			// A missing or non-array members key still yields an empty list, so getMemberList and
			// getMemberEmailArray see a non-null list after create.
			shareMemberData.setMemberList(new ArrayList<ContactData>());
		}
		
		JSONArray groupsArray = json.optJSONArray(KEY_GROUPS);
		if (groupsArray != null) {
			ArrayList<GroupData> groups = new ArrayList<GroupData>();
			for (int i = 0; i < groupsArray.length(); i++) {
				JSONObject jsonObj = groupsArray.optJSONObject(i);
				GroupData group = GroupData.createShareGroupData(jsonObj);
				if (group != null) {
					groups.add(group);
				}
			}
			shareMemberData.setGroupList(groups);
		}else{
			// Same rule for groups: an absent groups key gives an empty list rather than null.
			shareMemberData.setGroupList(new ArrayList<GroupData>());
		}
		return shareMemberData;
	}
}
