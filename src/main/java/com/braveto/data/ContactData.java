/*
 * Holds one contact or share member parsed from JSON. create reads the id, email, name, origin
 * organisation, photo and phone. createShareMemeber reads the same keys, makes the photo path
 * absolute against the OSS host and also reads the delete and edit permission flags. The selected
 * flag is never set by either factory and starts false.
 */
package com.braveto.data;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class ContactData {
	public static final int CONTACT_RIGHTS_VIEWER = 0;
	public static final int CONTACT_RIGHTS_EDITOR = 1;
	public static final int CONTACT_RIGHTS_OWNER = 2;
	private static final String KEY_MEMBER_ID = "member_id";
	private static final String KEY_MEMBER_EMAIL = "member_email";
	private static final String KEY_MEMBER_NAME = "member_name";
	private static final String KEY_FROM_ORG_ID = "from_org_id";
	private static final String KEY_DEL_ENABLE = "del_enable";
	private static final String KEY_EDIT_ENABLE = "edit_enable";
	private static final String KEY_MEMBER_PHOTO = "member_photo";
	private static final String KEY_MEMBER_PHONE = "member_phone";
	private static final String KEY_FROM_ORG_NAME = "from_org_name";
	/**
	 * The non-null defaults apply only to objects built without a factory, because both factories
	 * overwrite every one of them with optInt or optString results.
	 */
	private int id = 0;
	private String email = "";
	private String name = "";
	private int fromOrgId = 0;
	/**
	 * Has no default, so it stays null until setPhoto is called, unlike the other string fields.
	 */
	private String photo;
	private String phone = "";
	private String fromOrgName = "";
	private boolean selected;
	private boolean delEnable;
	private boolean editEnable;

	public static ContactData create(JSONObject jsonObject) {
		ContactData contactData = new ContactData();
		contactData.setId(jsonObject.optInt(KEY_MEMBER_ID));
		contactData.setEmail(jsonObject.optString(KEY_MEMBER_EMAIL));
		contactData.setName(jsonObject.optString(KEY_MEMBER_NAME));
		contactData.setFromOrgId(jsonObject.optInt(KEY_FROM_ORG_ID));
		// Stored as given, with no host prefix; only createShareMemeber adds one.
		String photo = jsonObject.optString(KEY_MEMBER_PHOTO);
		contactData.setPhoto(photo);
		contactData.setPhone(jsonObject.optString(KEY_MEMBER_PHONE));
		contactData.setFromOrgName(jsonObject.optString(KEY_FROM_ORG_NAME));
		return contactData;
	}

	/**
	 * create a share member, prefixing the photo path with the oss host when missing
	 *
	 * @param jsonObject
	 * @return
	 */
	public static ContactData createShareMemeber(JSONObject jsonObject) {
		ContactData contactData = new ContactData();
		contactData.setId(jsonObject.optInt(KEY_MEMBER_ID));
		contactData.setEmail(jsonObject.optString(KEY_MEMBER_EMAIL));
		contactData.setName(jsonObject.optString(KEY_MEMBER_NAME));
		contactData.setFromOrgId(jsonObject.optInt(KEY_FROM_ORG_ID));
		String frontPic = jsonObject.optString(KEY_MEMBER_PHOTO);
		if (!frontPic.contains("http://oss.aliyuncs.com")) {
			frontPic = "http://oss.aliyuncs.com" + frontPic;
		}
		contactData.setPhoto(frontPic);
		contactData.setPhone(jsonObject.optString(KEY_MEMBER_PHONE));
		contactData.setFromOrgName(jsonObject.optString(KEY_FROM_ORG_NAME));
		// Only the integer 1 enables the flag; 0, any other number or a missing key gives false,
		// and the same holds for edit_enable below.
		contactData.setDelEnable(jsonObject.optInt(KEY_DEL_ENABLE) == 1);
		contactData.setEditEnable(jsonObject.optInt(KEY_EDIT_ENABLE) == 1);
		return contactData;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getFromOrgId() {
		return fromOrgId;
	}

	public void setFromOrgId(int friendOrgId) {
		this.fromOrgId = friendOrgId;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getFromOrgName() {
		return fromOrgName;
	}

	public void setFromOrgName(String friendOrgName) {
		this.fromOrgName = friendOrgName;
	}

	@Override
	public String toString() {
		// Writes one field per line, leaving out the selection and permission flags.
		StringBuilder builder = new StringBuilder();
		builder.append("id is:" + id + "\n");
		builder.append("name is:" + name + "\n");
		builder.append("email is:" + email + "\n");
		builder.append("friendOrgId is:" + fromOrgId + "\n");
		builder.append("photo is:" + photo + "\n");
		builder.append("phone is:" + phone + "\n");
		builder.append("fromOrgName" + fromOrgName + "\n");
		return builder.toString();
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isDelEnable() {
		return delEnable;
	}

	public void setDelEnable(boolean delEnable) {
		this.delEnable = delEnable;
	}

	public boolean isEditEnable() {
		return editEnable;
	}

	public void setEditEnable(boolean editEnable) {
		this.editEnable = editEnable;
	}
}
