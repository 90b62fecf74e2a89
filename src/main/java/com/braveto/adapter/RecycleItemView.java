/*
 * Binds one FileData item into a list row. It shows the name, an optional selection checkbox, an
 * icon chosen by folder kind or file extension, and, for files, the size and time. setupView runs
 * from onFinishInflate, so the child views exist before setFileData is called. For image files,
 * the thumbnail comes from the SyncImageLoader cache if present and is otherwise loaded
 * asynchronously. The load callback checks that mFileData is still the same object, because a
 * recycled row may have been rebound in the meantime. Checkbox changes are written back into the
 * bound FileData, and StorageActivity is then asked to refresh its selected count.
 */
package com.braveto.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braveto.R;
import com.braveto.StorageActivity;
import com.braveto.data.FileData;
import com.braveto.util.SyncImageLoader;
import com.braveto.util.Util;
import com.braveto.util.UtilFile;

public class RecycleItemView extends RelativeLayout {

    private Context mContext;

    private ImageView mImgV_Pic;

    private TextView mTV_Name;

    private TextView mTV_Size;

    private TextView mTV_Time;

    /**
     * Item currently bound to the row, compared by identity in the async thumbnail callback and
     * written to by the checkbox listener.
     */
    private FileData mFileData;

    private CheckBox mCB_Check;

    public RecycleItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setupView();
    }

    /**
     * Looks the children up by id once after inflation; setFileData depends on these fields being
     * set.
     */
    private void setupView() {
        mImgV_Pic = (ImageView) findViewById(R.id.file_item_pic);
        mTV_Name = (TextView) findViewById(R.id.file_item_name);
        mTV_Size = (TextView) findViewById(R.id.file_item_rights);
        mTV_Time = (TextView) findViewById(R.id.file_item_time);
        mCB_Check = (CheckBox) findViewById(R.id.file_item_check);
    }

    public FileData getFileData() {
        return mFileData;
    }

    /**
     * A null item leaves the row exactly as it was. The position is handed to the image loader as
     * the row key for the async request.
     */
    public void setFileData(FileData data, final int position, boolean isShowCheck, final SyncImageLoader syncImageLoader) {
        if (data != null) {
            mFileData = data;
            mTV_Name.setText(data.getFilename());
            // Marking the name view selected is what lets a marquee-ellipsized TextView scroll a
            // long name.
            mTV_Name.setSelected(true);
            if (isShowCheck) {
                mCB_Check.setVisibility(View.VISIBLE);
                if (data.getSelected()) {
                    mCB_Check.setChecked(true);
                    // The row's own selected state mirrors the item flag, so state-based
                    // backgrounds follow the selection.
                    setSelected(true);
                } else {
                    mCB_Check.setChecked(false);
                    setSelected(false);
                }

                // setChecked above runs before this listener is replaced. Any listener left from
                // the previous bind reads the mFileData field, which already holds the new item,
                // so it only rewrites that item's current flag.
                mCB_Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mFileData.setSelected(isChecked);
                        // refresh storage selected count if in storage activity
                        StorageActivity.getStorageInstance().refreshSelectedCount();
                    }
                });
            } else {
                mCB_Check.setVisibility(View.GONE);
                setSelected(false);
            }

            // Folders (dir == 1) hide size and time; files show them.
            setDescribeVisibility((data.getDir() == 1) ? View.GONE : View.VISIBLE);
            // set pic -------------------------------------------------------
            if (data.getDir() == 1) {
                // A plain folder icon is used when the folder is not shared and cmd is below 1000.
                // Otherwise the local, then cloud, flags are tried. For example, share 1 with
                // neither flag set gives the shared-folder icon.
                if (data.getShare() != 1 && data.getCmd() < 1000) {
                    mImgV_Pic.setImageResource(R.drawable.ic_dir);
                } else if (data.isLocalAysnFolder()) {
                    mImgV_Pic.setImageResource(R.drawable.ic_local_aysn_dir);
                } else if (data.isCoudAysnFolder()) {
                    mImgV_Pic.setImageResource(R.drawable.ic_cloud);
                } else {
                    mImgV_Pic.setImageResource(R.drawable.ic_dir_share);
                }
            } else {
                // The extension icon is set first, so it stays visible for non-images and while a
                // thumbnail loads or if loading fails.
                mImgV_Pic.setImageResource(UtilFile.getExtensionIcon(mContext, data.getFilename()));
                boolean isImg = false;
                // The extension is compared against every entry of UtilFile.IMG; any match marks
                // the file as an image.
                for (String img : UtilFile.IMG) {
                    if (img.equals(UtilFile.getExtension(data.getFilename()))) {
                        isImg = true;
                    }
                }
                if (isImg) {
                    Drawable cache = syncImageLoader.loadCacheImage(data.getThumbSmall());
                    if (cache != null) {
                        mImgV_Pic.setImageDrawable(cache);
                    } else {
                        syncImageLoader.loadImage(position, data.getThumbSmall(), new SyncImageLoader.OnImageLoadListener() {

                            @Override
                            public void onImageLoad(Integer t, Drawable drawable) {
                                // A null result falls back to the image icon. A loaded drawable is
                                // applied only if the row still shows the same item, since a
                                // recycled row may have been rebound meanwhile.
                                if (drawable == null && mFileData == data) {
                                    mImgV_Pic.setImageResource(R.drawable.ic_img);
                                } else {
                                    if (mFileData == data) {
                                        mImgV_Pic.setImageDrawable(drawable);
                                    }
                                }
                            }

                            // On error nothing changes, so the extension icon set earlier remains.
                            @Override
                            public void onError(Integer t) {
                            }
                        }, 0);
                    }
                }
                mTV_Size.setText(Util.formatFileSize(getContext(), data.getFilesize()));
                mTV_Time.setText(Util.formateTime(data.getDateline()));
            }
        }
    }

    /**
     * When size and time are visible, the name gets bottom padding of the offset dimension to sit
     * above them; when they are hidden, the padding is zero.
     */
    private void setDescribeVisibility(int visibility) {
        mTV_Name.setPadding(0, 0, 0, visibility == View.VISIBLE ?
                getResources().getDimensionPixelOffset(R.dimen.list_view_offset_for_center_in_parent) : 0);
        mTV_Size.setVisibility(visibility);
        mTV_Time.setVisibility(visibility);
    }
}
