/*
 * Shows one back-menu entry. After inflation it looks up its image and name views. setBackMenuData
 * fills them from a BackMenuData, using a local drawable when one is set and otherwise loading the
 * picture from its URL, and picks a selected or normal background.
 */
package com.braveto.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braveto.R;
import com.braveto.data.BackMenuData;
import com.braveto.util.SyncImageLoader;

public class BackMenuItemView extends LinearLayout{

	private TextView mTv_Item_Name;
	private ImageView mImgV_Pic;
	private Context mContext;
	
	private BackMenuData mBackMenuData;
	
	public BackMenuItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext=context;
	}
	
	/**
	 * Child views exist only after inflation finishes, so the lookups happen here and
	 * setBackMenuData must come after.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setupView();
	}
	
	private void setupView(){
		mImgV_Pic=(ImageView) findViewById(R.id.item_pic);
		mTv_Item_Name=(TextView) findViewById(R.id.item_name);
	}
	
	public BackMenuData getmBackMenuData() {
		return mBackMenuData;
	}

	@SuppressWarnings("deprecation")
	public void setBackMenuData(BackMenuData data,boolean isSelected) {
		this.mBackMenuData = data;
		
		mTv_Item_Name.setText(data.getTag());
		// A resource of -1 marks "no local drawable", which sends the row to the URL path.
		if(data.getDrawableRes()!=-1){
			mImgV_Pic.setImageResource(data.getDrawableRes());
		}else{
			// The gray placeholder stays until the remote image arrives.
			mImgV_Pic.setImageResource(R.drawable.gray_bg);
			
			// A new loader is made on each call; its listener shows the drawable, or falls back to
			// the gray placeholder when the load yields null.
			SyncImageLoader syncImageLoader = new SyncImageLoader();
			
			syncImageLoader.loadImage(0, data.getPicUrl(), new SyncImageLoader.OnImageLoadListener(){
				@Override
				public void onImageLoad(Integer t, Drawable drawable) {
					if(drawable!=null){
						mImgV_Pic.setImageDrawable(drawable);
					}else{
						mImgV_Pic.setImageResource(R.drawable.gray_bg);
					}
				}

				@Override
				public void onError(Integer t) {
					
				}
	       	}, 4);
		}
		
		// A selected row gets a fixed background; any other row gets the selector drawable so it
		// still reacts to presses.
		if(isSelected){
			setBackgroundResource(R.drawable.list_selected_bg);
		}else{
			setBackgroundResource(R.drawable.list_back_menu_selector_bg);
		}
	}
}
