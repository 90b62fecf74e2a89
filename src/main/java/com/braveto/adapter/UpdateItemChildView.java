/*
 * Fills one child row of a file-update list from a FileData. onFinishInflate looks up the icon and
 * three text views, then each setFileData call decides which views show and what they hold.
 * Folders show the folder path and a folder icon chosen by share and sync flags. Files show size,
 * path and an icon by extension, and image files may swap in a thumbnail from the shared
 * SyncImageLoader, either from cache at once or by an async load whose callback checks the row
 * position.
 */
package com.braveto.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braveto.Config;
import com.braveto.HttpEngine;
import com.braveto.R;
import com.braveto.data.FileData;
import com.braveto.util.SyncImageLoader;
import com.braveto.util.Util;
import com.braveto.util.UtilFile;

import java.io.File;

public class UpdateItemChildView extends LinearLayout {
	public UpdateItemChildView(Context context, AttributeSet attributeset) {
	    super(context, attributeset);
	    mContext = context;
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// Views are looked up here, not in the constructor, because children exist only after
		// inflation, so setFileData must not run before this.
		setUpView();
	}
	
	/**
	 * Returns the last non-null item passed to setFileData, or null if none has been bound.
	 */
	public FileData getFileData()
    {
	    return mFileData;
    }
	
	ImageView mIv_FilePic;
	TextView mTv_FileFullPath;
	TextView mTv_FileSize;
	TextView mTv_FolderFullPath;

	private Context mContext;
	private FileData mFileData;
	private void setUpView()
	{
		mIv_FilePic = (ImageView)findViewById(R.id.fileupdate_child_filepic);
		mTv_FileFullPath = (TextView)findViewById(R.id.fileupdate_child_filefullpath);
		mTv_FileSize = (TextView)findViewById(R.id.fileupdate_child_filesize);
		mTv_FolderFullPath = (TextView)findViewById(R.id.fileupdate_child_folderfullpath);
	}

	@SuppressWarnings("deprecation")
    public void setFileData(FileData fileData, final int position, final SyncImageLoader syncImageLoader)
	{
	    
		// A null item changes nothing, so the row keeps whatever it showed before.
		if(fileData != null)
		{
			final FileData data = fileData;
			mFileData = data;
			mIv_FilePic.setVisibility(data.isEmptyUpdate() ? View.GONE : View.VISIBLE);
            // An empty update hides the icon and all three texts, leaving the row blank.
            if (data.isEmptyUpdate()) {
                mTv_FileSize.setVisibility(View.GONE);
                mTv_FileFullPath.setVisibility(View.GONE);
                mTv_FolderFullPath.setVisibility(View.GONE);
            } else {
                String filePath;
                // The prefix depends on the user's organisation. With orgid 0, a fullpath of
                // a/b.txt becomes the root_path string, then "/", then a/b.txt. Otherwise the
                // prefix is the my-file or team-file title, chosen by whether getOrgShare() is 0.
                if (HttpEngine.getInstance().getUserInfoData().getOrgid() == 0) {
                    filePath = mContext.getResources().getString(R.string.root_path) +
                            File.separator + data.getFullpath();
                } else {
                    filePath = (data.getOrgShare() == 0 ?
                            mContext.getResources().getString(R.string.title_special_file_myfile) :
                                mContext.getResources().getString(R.string.title_special_file_teamfile)) + File.separator + data.getFullpath();
                }
                // Items whose cmd is 0 or below get the whole path struck through.
                if (data.getCmd() <= 0) {
                    SpannableString ss = new SpannableString(filePath);
                    ss.setSpan(new StrikethroughSpan(), 0, filePath.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mTv_FileFullPath.setText(ss);
                } else {
                    mTv_FileFullPath.setText(filePath);
                }
                // A dir of 1 shows only the folder-path line; any other value shows size and file
                // path instead.
                mTv_FileSize.setVisibility(data.getDir() == 1 ? View.GONE : View.VISIBLE);
                mTv_FileFullPath.setVisibility(data.getDir() == 1 ? View.GONE : View.VISIBLE);
                mTv_FolderFullPath.setVisibility(data.getDir() == 1 ? View.VISIBLE : View.GONE);
				
    			if(data.getDir() == 1)
    			{
    				// The plain folder icon is used only when share is not 1 and cmd is below
    				// 1000. Otherwise the local-sync, cloud-sync and shared icons are tried in
    				// that order.
    				if (data.getShare() != 1 && data.getCmd() < 1000){
                       mIv_FilePic.setImageResource(R.drawable.ic_dir);
                       } else {
                           if(data.isLocalAysnFolder()) {
                               mIv_FilePic.setImageResource(R.drawable.ic_local_aysn_dir);
                           } else if(data.isCoudAysnFolder()) {
                               mIv_FilePic.setImageResource(R.drawable.ic_cloud);
                           } else {
                               mIv_FilePic.setImageResource(R.drawable.ic_dir_share);
                           }
                           
                    }
    				// Copies the text already built, strikethrough span included, so this must
    				// come after the path is set above.
    				mTv_FolderFullPath.setText(mTv_FileFullPath.getText());
    			}
    			else
    			{
    				mIv_FilePic.setImageResource(UtilFile.getExtensionIcon(mContext, data.getFilename()));
    				mTv_FileSize.setText(Util.formatFileSize(mContext, data.getFilesize()));
    				boolean isImgFile = false;
    		    	// Compares the extension against each entry of UtilFile.IMG with an exact,
    		    	// case-sensitive match.
    		    	for (String img : UtilFile.IMG) {
    		    		if (img.equals(UtilFile.getExtension(data.getFilename())))
    		    		{
    		    			isImgFile = true;
    		    		}
    				}
    		    	// Thumbnails load only for image files whose cmd is above 0; struck-through
    		    	// items keep the extension icon.
    		    	if(isImgFile && data.getCmd() > 0)
    		    	{
    		    		String thumbNailUrl = data.getThumbSmall();
    		    		Drawable drawable = syncImageLoader.loadCacheImage(thumbNailUrl);
    		    		if(drawable != null)
    					{
    						mIv_FilePic.setImageDrawable(drawable);
    					}
    					else if(!Config.getCurrentSaveFlowStatus(mContext) || !Util.isNetworkAvailableEx() || Util.isNetworkWifi(mContext))
    					{
    						// The download is skipped only when the save-flow setting is on, the
    						// network is available and it is not Wi-Fi. In every other case the
    						// load starts, with this row's position as the token.
    						syncImageLoader.loadImage(
    								position, 
    								thumbNailUrl, 
    								new SyncImageLoader.OnImageLoadListener(){
    
    									@Override
    									public void onImageLoad(Integer token, Drawable drawable)
    									{
    										// A failed load sets the generic image icon with no
    										// token check. A successful one is applied only if the
    										// returned token matches this row's position.
    										if(drawable == null)
    										{
    											mIv_FilePic.setImageResource(R.drawable.ic_img);
    										}
    										else if (token == position) {
    											mIv_FilePic.setImageDrawable(drawable);
    										}
    									}
    
    									@Override
    									public void onError(Integer token)
    									{
    										
    									}},
    								0)
    						;
    					}
    		    	}
    			}
			}
		}
	}
}
