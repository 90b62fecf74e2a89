/*
 * Turns a response Bundle into a list of groups and a list of contacts. The Bundle carries the
 * JSON body under "response" and the HTTP-style status under "code". Only code 200 fills the
 * lists; any other code copies error_code and error_msg from the JSON into the fields inherited
 * from BaseData and leaves both lists null.
 */
package com.braveto.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class ContactAndGroupListData extends BaseData {
	private static final String KEY_GROUP_LIST = "groups";
	private static final String KEY_CONTACT_LIST = "contacts";
	private ArrayList<GroupData> groupList;
	private ArrayList<ContactData> contactList;

	public static ContactAndGroupListData create(Bundle bundle) {
		String str = bundle.getString("response");
		JSONObject jsonObject = null;
		// Any parse failure is swallowed and ends in a null return, so callers must check for null
		// before reading the code.
		try {
			jsonObject = new JSONObject(str);
		} catch (Exception e) {
		}
		if (jsonObject == null) {
			return null;
		}
		ContactAndGroupListData data = new ContactAndGroupListData();
		// Bundle.getInt gives 0 when "code" is absent, which falls into the error branch.
		int code = bundle.getInt("code");
		data.setCode(code);
		if (code == 200) {
			JSONArray jsonGroupArray = jsonObject.optJSONArray(KEY_GROUP_LIST);
			if (jsonGroupArray != null) {
				ArrayList<GroupData> list = new ArrayList<GroupData>();
				for (int i = 0; i < jsonGroupArray.length(); i++) {
					// Array entries that are not objects come back as null and are passed on to
					// the factory unchanged.
					JSONObject objectItem = jsonGroupArray.optJSONObject(i);
					GroupData itemData = GroupData.create(objectItem);
					if (itemData != null) {
						list.add(itemData);
					}
				}
				data.setGroupList(list);
			} else {
				// On success a missing array yields an empty list, so both getters are non-null
				// whenever the code is 200.
				data.setGroupList(new ArrayList<GroupData>());
			}

			JSONArray jsonContactArray = jsonObject.optJSONArray(KEY_CONTACT_LIST);
			if (jsonContactArray != null) {
				ArrayList<ContactData> list = new ArrayList<ContactData>();
				for (int i = 0; i < jsonContactArray.length(); i++) {
					JSONObject objectItem = jsonContactArray.optJSONObject(i);
					ContactData itemData = ContactData.create(objectItem);
					if (itemData != null) {
						list.add(itemData);
					}
				}
				data.setContactList(list);
			} else {
				data.setContactList(new ArrayList<ContactData>());
			}

		} else {
			data.setErrorCode(jsonObject.optInt("error_code"));
			data.setErrorMsg(jsonObject.optString("error_msg"));
		}
		return data;
	}

	public ArrayList<GroupData> getGroupList() {
		return groupList;
	}

	public void setGroupList(ArrayList<GroupData> groupList) {
		this.groupList = groupList;
	}

	public ArrayList<ContactData> getContactList() {
		return contactList;
	}

	public void setContactList(ArrayList<ContactData> contactList) {
		this.contactList = contactList;
	}

}
