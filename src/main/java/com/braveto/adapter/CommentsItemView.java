/*
 * Shows one comment. After inflation it finds its photo, name, time and text views, and
 * setCommentsData fills them from a CommentsData using a loader supplied by the caller. A cached
 * photo appears at once. Otherwise the default member icon stays up while the loader fetches the
 * photo, keyed by the row position. Null data leaves the row unchanged.
 */
package com.braveto.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braveto.R;
import com.braveto.data.CommentsData;
import com.braveto.util.SyncImageLoader;
import com.braveto.util.Util;

public class CommentsItemView extends LinearLayout {

	/**
	 * This holds the data currently shown; the image callback compares against it by identity.
	 */
	private CommentsData mCommentsData;
	private ImageView mImgV_Pic;
	private TextView mTv_name;
	private TextView mTv_datetime;
	private TextView mTv_itemText;
	
	public CommentsItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setUpView();
	}
	
	private void setUpView(){
		mImgV_Pic=(ImageView) findViewById(R.id.item_pic);
		mTv_name=(TextView) findViewById(R.id.item_name);
		mTv_datetime=(TextView) findViewById(R.id.item_dateline);
		mTv_itemText=(TextView) findViewById(R.id.item_text);
	}
	
	public CommentsData getCommentsData() {
		return mCommentsData;
	}

	/**
	 * The loader comes from the caller, so one cache can serve many rows.
	 */
	public void setCommentsData(CommentsData data,final int position,SyncImageLoader syncImageLoader) {
		if(data!=null){
			this.mCommentsData = data;
			
			// Checking the cache first lets a photo that is already loaded replace the icon
			// without waiting for the listener.
			Drawable item_pic_drawable = syncImageLoader.loadCacheImage( data.getMemberPhotourl() );
			
			if( item_pic_drawable != null ){
	    		mImgV_Pic.setImageDrawable( item_pic_drawable );
	    	}else{
	    		mImgV_Pic.setImageResource(R.drawable.ic_member);
	    		// Until the callback runs, the member icon stands in for the photo, and a failed
	    		// load leaves the icon in place.
	    		syncImageLoader.loadImage( position, data.getMemberPhotourl(), new SyncImageLoader.OnImageLoadListener(){
	    			@Override
					@SuppressWarnings("deprecation")
					public void onImageLoad(Integer t, Drawable drawable) {
	    				// Only a result for the comment this row still shows is applied to the
	    				// image.
	    				if( mCommentsData == data ){
	    					mImgV_Pic.setImageDrawable( drawable );
	    				}
	    			}
					@Override
					public void onError(Integer t) {
					}
		       	}, 1 );
	    	}
			
			mTv_name.setText(data.getMemberName());
			// The dateline is turned into a string and parsed as an int seconds-style value for
			// Util.timeago; a non-numeric dateline throws NumberFormatException here.
			mTv_datetime.setText(Util.timeago(Integer.parseInt(data.getDateline()+"")));
			mTv_itemText.setText(data.getText());
		}
	}
	
}
