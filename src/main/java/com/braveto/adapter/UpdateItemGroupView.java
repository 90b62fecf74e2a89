/*
 * Fills one group header of the file-update list from an UpdateFileData: member avatar, action
 * icon, member name, action text and a relative time. The avatar is always drawn as a round
 * bitmap. It comes from the SyncImageLoader cache, or else a placeholder shows while an async load
 * runs, and that load's callback compares the field updateFileData with the item captured at call
 * time. Views are found in onFinishInflate, so setUpdateFileData must come after inflation.
 */
package com.braveto.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braveto.Config;
import com.braveto.R;
import com.braveto.data.UpdateFileData;
import com.braveto.util.SyncImageLoader;
import com.braveto.util.Util;

public class UpdateItemGroupView extends RelativeLayout {
	public UpdateItemGroupView(Context context, AttributeSet attributeset) {
	    super(context, attributeset);
	    mContext = context;
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		setUpView();
	}
	
	ImageView mIv_MemberIcon;
	ImageView mIv_ActPic;
	TextView mTv_MemberName;
	TextView mTv_MemberAct;
	TextView mTv_Dateline;

	private Context mContext;
	private UpdateFileData updateFileData;
	
	public UpdateFileData getUpdateFileData() {
        return updateFileData;
    }
	
	private void setUpView()
	{
		mIv_MemberIcon = (ImageView)findViewById(R.id.fileupdate_group_member_icon);
		mIv_ActPic = (ImageView)findViewById(R.id.fileupdate_group_act_pic);
		mTv_MemberName = (TextView)findViewById(R.id.fileupdate_group_member_name);
		mTv_MemberAct = (TextView)findViewById(R.id.fileupdate_group_member_action);
		mTv_Dateline = (TextView)findViewById(R.id.fileupdate_group_dateline);
	}
	
	@SuppressWarnings("deprecation")
    public void setUpdateFileData(UpdateFileData updateFiledata, final int position, final SyncImageLoader syncImageLoader)
	{
		if(updateFiledata != null)
		{
		    // Stored before the load starts so that the callback's identity check sees this item
		    // as current.
		    updateFileData = updateFiledata;
			final UpdateFileData data = updateFiledata;
			Drawable drawable = syncImageLoader.loadCacheImage(data.getMemberPhoto());
			if(drawable != null)
			{
				Bitmap bitmap = Util.drawableBitmap(drawable);
				mIv_MemberIcon.setImageBitmap(Util.makeRoundBitmap(bitmap, mContext, false));
			}
			else
			{
				Bitmap bitmap = Util.drawableBitmap(mContext.getResources().getDrawable(R.drawable.ic_member));
				mIv_MemberIcon.setImageBitmap(Util.makeRoundBitmap(bitmap, mContext, false));
				// Same network rule as for thumbnails: the download is skipped only when the
				// save-flow setting is on, the network is up and it is not Wi-Fi.
				if(!Config.getCurrentSaveFlowStatus(mContext) || !Util.isNetworkAvailableEx() || Util.isNetworkWifi(mContext))
				{
					syncImageLoader.loadImage(
							position, 
							data.getMemberPhoto(), 
							new SyncImageLoader.OnImageLoadListener(){

								@Override
								public void onImageLoad(Integer token, Drawable drawable)
								{
									// A null result keeps the rounded placeholder.
									// A row reused for another member keeps that member's avatar.
									if(drawable != null && updateFileData == data)
									{
										Bitmap bitmap = Util.drawableBitmap(drawable);
										mIv_MemberIcon.setImageBitmap(Util.makeRoundBitmap(bitmap, mContext, false));
									}
									
								}

								@Override
								public void onError(Integer token)
								{
									
								}},
							1)
				     ;
				}
			}
			// Types other than 1, 2 and 3 leave this null, which clears the action icon.
			Drawable actdrawable = null;
			switch(data.getType())
			{
				case 1://edit
					actdrawable = mContext.getResources().getDrawable(R.drawable.ic_operate_edit);
					break;
				case 2://talk
					actdrawable = mContext.getResources().getDrawable(R.drawable.ic_operate_talk);
					break;
				case 3://event
					actdrawable =  mContext.getResources().getDrawable(R.drawable.ic_operate_event);
					break;
			};
			mIv_ActPic.setImageDrawable(actdrawable);
			mTv_MemberName.setText(data.getMemberName());
			String actType = data.getActSortContent();
			mTv_MemberAct.setText(actType);
			// The dateline goes through its string form and Integer.parseInt so that timeago
			// receives an int.
			mTv_Dateline.setText(Util.timeago(Integer.parseInt((""+data.getDateline()))));
		}
	}
}
