/*
 * Holds one back-menu entry, built either from a drawable resource id or from a picture URL, SSO
 * flag and web URL. After construction only the tag and the selection flag can change.
 */
package com.braveto.data;

@SuppressWarnings("unused")
public class BackMenuData {
	private String tag;
	private int drawableRes;
	private boolean isSelected;
	private String picUrl;
	private boolean isSso;
	private String webUrl;

	public BackMenuData(String tag, int drawableRes) {
		this.tag = tag;
		this.drawableRes = drawableRes;
	}

	public BackMenuData(String tag, String picUrl, boolean isSso, String webUrl) {
		// -1 marks the URL-based form, since the other constructor always stores the resource id
		// it is given.
		drawableRes = -1;
		this.tag = tag;
		this.picUrl = picUrl;
		this.isSso = isSso;
		this.webUrl = webUrl;
	}

	public int getDrawableRes() {
		return drawableRes;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean selected) {
		this.isSelected = selected;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public boolean isSso() {
		return isSso;
	}

	public String getWebUrl() {
		return webUrl;
	}
}
