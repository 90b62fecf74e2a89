/*
 * Binds one ContactData to a contact row inflated from layout. Once inflation finishes, the child
 * views are looked up and the checkbox listener is wired, and setContactData then fills in the
 * photo, name, description and selection. The checkbox writes its state straight back into the
 * bound ContactData, so the row and the data object share one selection flag. Photos come from the
 * SyncImageLoader cache first and otherwise load asynchronously.
 */
package com.braveto.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braveto.Config;
import com.braveto.R;
import com.braveto.data.ContactData;
import com.braveto.util.SyncImageLoader;
import com.braveto.util.Util;

public class ContactItemView extends LinearLayout {
	private Context mContext;
	private ImageView mImgV_Pic;
	private TextView mTV_Name;
	private TextView mTV_Decription;
	private ContactData mContactData;
	private CheckBox mCb_itemSelect;
	private TextView mTv_AddStatus;
	public ContactItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setupView();
	}
    private void setupView(){
    	mImgV_Pic = (ImageView) findViewById(R.id.contact_item_pic);
    	mTV_Name = (TextView) findViewById(R.id.contact_item_name);
    	mTV_Decription = (TextView) findViewById(R.id.contact_item_description);
    	mCb_itemSelect = (CheckBox)findViewById(R.id.contact_item_check);
    	mTv_AddStatus = (TextView)findViewById(R.id.contact_add_status);
    	
    	mCb_itemSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Writes to whichever ContactData is bound at that moment, so setContactData must
				// assign mContactData before it calls setChecked.
				mContactData.setSelected(isChecked);
			}
		});
    }
    
    public ContactData getmContactData() {
		return mContactData;
	}
    
    public void setContactData(final ContactData data, final int position, SyncImageLoader syncImageLoader, boolean showCheck, String[] memberList){
    	if(data == null){
    		return;
    	}
    	mContactData = data;
    	if(showCheck){
    		mCb_itemSelect.setVisibility(View.VISIBLE);
			
		}else{
			mCb_itemSelect.setVisibility(View.GONE);
		}
    	// Runs after mContactData is assigned because setChecked fires the listener above, which
    	// would otherwise copy the flag into the previously bound contact.
    	mCb_itemSelect.setChecked(mContactData.isSelected());
    	//判断是否已经是该群的组员
    	boolean isMember = false;
    	// memberList must not be null. An email already in the group shows the added label and
    	// disables the checkbox so it cannot be toggled.
    	for(String email : memberList){
    		if(email.equals(data.getEmail())){
    			isMember = true;
    			break;
    		}
    	}
    	//设置已添加标签
    	mTv_AddStatus.setVisibility(isMember ? View.VISIBLE : View.GONE);
    	mCb_itemSelect.setFocusable(isMember);
    	mCb_itemSelect.setEnabled(!isMember);
		
		Drawable cacheImage = syncImageLoader.loadCacheImage(data.getPhoto());
		if (cacheImage != null) {
			mImgV_Pic.setImageDrawable(cacheImage);
			
		}else {
			mImgV_Pic.setImageResource(R.drawable.ic_member);
			// In save-flow mode on a non-WiFi network nothing is downloaded and the placeholder
			// stays.
			if(Config.getCurrentSaveFlowStatus(mContext) && Util.isNetworkAvailableEx() && !Util.isNetworkWifi(mContext)){
				// 省流量模式且非WiFi时不加载头像
			}else{
				syncImageLoader.loadImage(position, data.getPhoto(), new SyncImageLoader.OnImageLoadListener() {
					@Override
					public void onImageLoad(Integer t, Drawable drawable) {
						// Rows are reused, so a late image is dropped if the row was rebound to
						// another contact in the meantime.
						if(mContactData == data){
							mImgV_Pic.setImageDrawable(drawable);
						}
						
					}
					@Override
					public void onError(Integer t) {
					}
				}, 1);
			}
		}
		
    	//名字
    	mTV_Name.setText(data.getName());
    	
    	//描述
    	if(data.getFromOrgId() == 0){
    		// Contacts with fromOrgId 0 use entry 0 of user_type_items. Others show their
    		// organization name, or entry 1 when that name is empty.
    		mTV_Decription.setText(getResources().getStringArray(R.array.user_type_items)[0]);
    	}else{
    		if(!data.getFromOrgName().equals("")){
    			mTV_Decription.setText(data.getFromOrgName());
    		}else{
    			mTV_Decription.setText(getResources().getStringArray(R.array.user_type_items)[1]);
    		}	
    	}
    }
}
