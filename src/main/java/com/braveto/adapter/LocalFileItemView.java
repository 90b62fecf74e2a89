/*
 * Shows one entry of a local file browser as a list row: a header row that leads back up, a
 * directory, or a plain file. setFileData chooses the icon, name text and colour for each kind.
 * For plain files it also fills size and time and the selected marker. For image and video files
 * it asks SyncImageLoader for a thumbnail from its cache or loads one asynchronously. The name's
 * original colours are captured after inflation so a reused row that last showed the header can
 * get them back.
 */
package com.braveto.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braveto.R;
import com.braveto.data.LocalFileData;
import com.braveto.util.SyncImageLoader;
import com.braveto.util.Util;
import com.braveto.util.UtilFile;

public class LocalFileItemView extends RelativeLayout {
    private ImageView mImgV_Pic, mImg_Selected;
    private TextView mTV_Name, mTV_Size, mTV_Time;
    /**
     * The current binding; the asynchronous thumbnail callbacks compare against it to drop results
     * meant for a file the row no longer shows.
     */
    private LocalFileData mFileData;
    /**
     * Captured in setupView, before any header binding changes the colour, and restored for every
     * non-header row.
     */
    private ColorStateList mDefaultNameColors;
    
    private Context mContext;
    public LocalFileItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupView();
    }
    
    private void setupView() { 
        mImgV_Pic = (ImageView) findViewById(R.id.file_item_pic);
        mImg_Selected = (ImageView) findViewById(R.id.file_item_selected);
        
        mTV_Name = (TextView) findViewById(R.id.file_item_name);
        mDefaultNameColors = mTV_Name.getTextColors();
        mTV_Size = (TextView) findViewById(R.id.file_item_rights);
        mTV_Time = (TextView) findViewById(R.id.file_item_time);
        
    }
    
    public LocalFileData getFileData() {
        return mFileData;
    }
    
    public void setFileData(LocalFileData localFileData, final SyncImageLoader syncImageLoader, final int position) {
        // A null entry returns at once, so the row keeps its previous binding.
        if (localFileData == null) {
            return;
        }
        mFileData = localFileData;
        // Size and time are shown only for plain files; header and directory rows hide them and
        // get zero name padding.
        setDescribeVisibility(!localFileData.getHeader() && !localFileData.getDir() ? View.VISIBLE : View.GONE);
        // The selected marker is hidden first, and only the plain-file branch can show it again,
        // so header and directory rows never keep a marker from a reused row.
        mImg_Selected.setVisibility(View.GONE);
        if (localFileData.getHeader()) {
            mTV_Name.setText(R.string.tip_file_list_header);
            mImgV_Pic.setImageResource(R.drawable.ic_back);
            mTV_Name.setTextColor(getResources().getColor(R.color.color_0));
        }

        else {
            mTV_Name.setText(localFileData.getFilename());
            mTV_Name.setTextColor(mDefaultNameColors);
            if (localFileData.getDir()) {
                mImgV_Pic.setImageResource(R.drawable.ic_dir);
            } else {
                // The icon chosen by extension is set first, and a thumbnail below may replace it.
                mImgV_Pic.setImageResource(UtilFile.getExtensionIcon(mContext, localFileData.getFilename()));

                boolean isImg = false, isVideo = false;
                // The extension is compared ignoring case, so an upper-case extension matches a
                // lower-case entry in UtilFile.IMG.
                for (String extoImg : UtilFile.IMG) {
                    if (UtilFile.getExtension(localFileData.getFilename()).equalsIgnoreCase(extoImg)) {
                        isImg = true;
                        break;
                    }
                }
                // Video extensions are checked only when the file is not an image, so a file takes
                // the image path or the video path, never both.
                if (!isImg) {
                    for (String extoVideo : UtilFile.VIDEO) {
                        if (UtilFile.getExtension(localFileData.getFilename()).equalsIgnoreCase(extoVideo)) {
                            isVideo = true;
                        }
                    }
                }

                if (isImg == true) {
                    // The cache is keyed by full path; on a miss the image is loaded
                    // asynchronously with kind 2, the same value PicVideoAdapter gives its image
                    // ThumbAdapter.
                    Drawable drawable = syncImageLoader.loadCacheImage(localFileData.getFullpath());
                    if (drawable != null) {
                        mImgV_Pic.setImageDrawable(drawable);
                    } else {
                        syncImageLoader.loadImage(position, localFileData.getFullpath(), new SyncImageLoader.OnImageLoadListener() {
                            @Override
                            public void onImageLoad(Integer t, Drawable drawable) {
                                // The drawable is applied only while the row still shows the file
                                // this binding requested.
                                if (mFileData == localFileData) {
                                    mImgV_Pic.setImageDrawable(drawable);
                                }
                            }
                            @Override
                            public void onError(Integer t) {
                            }
                        }, 2);
                    }
                } else if (isVideo == true) {
                    Drawable drawable = syncImageLoader.loadCacheImage(localFileData.getFullpath());
                    if (drawable != null) {
                        mImgV_Pic.setImageDrawable(drawable);
                    } else {
                        // Same path as for images, with kind 3, the value PicVideoAdapter gives
                        // its video ThumbAdapter.
                        syncImageLoader.loadImage(position, localFileData.getFullpath(), new SyncImageLoader.OnImageLoadListener() {
                            @Override
                            public void onImageLoad(Integer t, Drawable drawable) {
                                if (mFileData == localFileData) {
                                    mImgV_Pic.setImageDrawable(drawable);
                                }
                            }
                            @Override
                            public void onError(Integer t) {
                            }
                        }, 3);
                    }
                }
                // Size and time are set, and the selected marker shown, only in the plain-file branch.
                mTV_Size.setText(Util.formatFileSize(getContext(), localFileData.getFilesize()));
                mTV_Time.setText(Util.formateTime(localFileData.getFiledate()));

                if (localFileData.getSelected()) {
                    mImg_Selected.setVisibility(View.VISIBLE);
                } else {
                    mImg_Selected.setVisibility(View.GONE);
                }
            }
        }
    }
    /**
     * With visible details the name gets the dimension as padding; it is passed as the fourth
     * argument of setPadding, which is the bottom edge, and 0 otherwise.
     */
    private void setDescribeVisibility(int visibility) {
        int paddingRight = 0;
        if (visibility == View.VISIBLE) {
            paddingRight = getResources().getDimensionPixelOffset(R.dimen.list_view_offset_for_center_in_parent);
        }
        mTV_Name.setPadding(0, 0, 0, paddingRight);
        mTV_Size.setVisibility(visibility);
        mTV_Time.setVisibility(visibility);
    }
}
