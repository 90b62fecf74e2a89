/*
 * Binds one FileData to a file row. The name is always shown, along with an icon picked from
 * folder state or file extension. Files also get their size and modification time, and files with
 * an image extension get a thumbnail. Thumbnails come from the SyncImageLoader cache or load
 * asynchronously, and the callback only touches the row if it still shows the same file. Files
 * cached locally get an indicator and a distinct color scheme.
 */
package com.braveto.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braveto.Config;
import com.braveto.R;
import com.braveto.data.FileData;
import com.braveto.util.SyncImageLoader;
import com.braveto.util.Util;
import com.braveto.util.UtilFile;

public class FavourateItemView extends RelativeLayout {
	private Context mContext;
	private ImageView mImgV_Pic;
	private TextView mTV_Name;
	private TextView mTV_Time;
	private TextView mTV_Size;
    private ImageView mIv_Local;
	
	private FileData mFileData;

	public FavourateItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setupView();
	}
    private void setupView(){
    	mImgV_Pic = (ImageView) findViewById(R.id.file_item_pic);
    	mTV_Name = (TextView) findViewById(R.id.file_item_name);
    	mTV_Size = (TextView) findViewById(R.id.file_item_rights);
    	mTV_Time = (TextView) findViewById(R.id.file_item_time);
    	mIv_Local = (ImageView)findViewById(R.id.file_item_local);
    }
    
    public FileData getFileData() {
		return mFileData;
	}
    
    public void setFileData(final FileData data, final int position, SyncImageLoader syncImageLoader){
    	if(data == null){
    		return;
    	}
    	mFileData = data;
    	mTV_Name.setText(data.getFilename());
    	mTV_Name.setSelected(true);
    	// Folders hide size and time, which also removes the name's bottom padding through
    	// setDescribeVisibility.
    	if(data.getDir() == 1){
			setDescribeVisibility(View.GONE);
		}else{
			setDescribeVisibility(View.VISIBLE);
		}

		if(data.getDir() == 1){
			// Shared folders, or those with a cmd of at least 1000, prefer the local-sync icon and
			// then the cloud-sync icon before the generic shared icon.
			if(data.getShare() == 1 || data.getCmd() >= 1000){
				if(data.isLocalAysnFolder()){
					mImgV_Pic.setImageResource(R.drawable.ic_local_aysn_dir);
				}else if(data.isCoudAysnFolder()){
					mImgV_Pic.setImageResource(R.drawable.ic_cloud);
				}else{
					mImgV_Pic.setImageResource(R.drawable.ic_dir_share);
				}
			}else{
				mImgV_Pic.setImageResource(R.drawable.ic_dir);
			}
		}else{
			mImgV_Pic.setImageResource(UtilFile.getExtensionIcon(mContext, data.getFilename()));

			boolean isImgFile = false;
			// Compares the extension against every entry in UtilFile.IMG without breaking early.
			// The extension icon set above stays if no thumbnail arrives.
			for(String str : UtilFile.IMG){
				if(str.equals(UtilFile.getExtension(data.getFilename()))){
					isImgFile = true;
				}
			}
			if(isImgFile){
				Drawable cacheImage = syncImageLoader.loadCacheImage(data.getThumbSmall());
				if (cacheImage != null) {
					mImgV_Pic.setImageDrawable(cacheImage);
					
				}else {
					// In save-flow mode on a non-WiFi network no thumbnail is fetched, leaving the
					// extension icon in place.
					if(Config.getCurrentSaveFlowStatus(mContext) && Util.isNetworkAvailableEx() && !Util.isNetworkWifi(mContext)){
						// 省流量模式且非WiFi时不加载缩略图
					}else{
						syncImageLoader.loadImage(position, data.getThumbSmall(), new SyncImageLoader.OnImageLoadListener() {
							@Override
							public void onImageLoad(Integer t, Drawable drawable) {
								// A null drawable sets the generic image icon only if the row still
								// shows this item.
								if(drawable == null){
									if(mFileData == data){
										mImgV_Pic.setImageResource(R.drawable.ic_img);
									}
								}else{
									// Rows are reused, so a thumbnail for a file no longer bound
									// to this row is discarded.
									if(mFileData == data){
										mImgV_Pic.setImageDrawable(drawable);
									}
								}
								
							}
							@Override
							public void onError(Integer t) {
							}
						}, 0);
					}
				}
			}

			//文件大小
			mTV_Size.setText(Util.formatFileSize(getContext(), data.getFilesize()));
			//修改时间
			mTV_Time.setText(Util.formateTime(data.getDateline()));
			
		}
		
		// Each branch sets all three colors and the indicator, so a reused row never keeps the
		// previous file's styling.
		if(data.isLocal()){
			mIv_Local.setVisibility(View.VISIBLE);
			mTV_Name.setTextColor(mContext.getResources().getColor(R.color.cache_color_dark));
			mTV_Time.setTextColor(mContext.getResources().getColor(R.color.cache_color_light));
			mTV_Size.setTextColor(mContext.getResources().getColor(R.color.cache_color_light));
		}else{
			mIv_Local.setVisibility(View.GONE);
			mTV_Name.setTextColor(mContext.getResources().getColor(R.color.color_0));
			mTV_Time.setTextColor(mContext.getResources().getColor(R.color.color_9));
			mTV_Size.setTextColor(mContext.getResources().getColor(R.color.color_9));
		}
    }
	
	private void setDescribeVisibility(int visibility){
		// The bottom padding applies only while size and time are shown; when they are hidden, the
		// name has none.
		int padding = (visibility == View.VISIBLE) ? getResources().getDimensionPixelOffset(R.dimen.list_view_offset_for_center_in_parent)
												   : 0;
		mTV_Name.setPadding(0, 0, 0, padding);
		mTV_Size.setVisibility(visibility);
		mTV_Time.setVisibility(visibility);
	}
}
