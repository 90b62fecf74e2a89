/*
 * Renders one row of a file list. setFileData takes a FileData plus display flags and sets icons,
 * text, colours and visibilities for a back-to-parent header row, a folder or a file. Child views
 * are looked up once in onFinishInflate, so setFileData must only run on an inflated row. Rows are
 * recycled, so each call resets every widget it touches and stores the current item in mFileData;
 * the checkbox listener writes to that item and the thumbnail callback compares against it. Row
 * actions go to StorageActivity or FolderActivity, and startAnimation briefly flashes the row
 * background.
 */
package com.braveto.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braveto.Config;
import com.braveto.FolderActivity;
import com.braveto.R;
import com.braveto.StorageActivity;
import com.braveto.data.FileData;
import com.braveto.util.DebugFlag;
import com.braveto.util.SyncImageLoader;
import com.braveto.util.Util;
import com.braveto.util.UtilFile;

/**
 * 文件列表item显示和按键设置
 */
public class FileItemView extends RelativeLayout {
    public static final String LOG_TAG = "FileItemView";

    private CheckBox mCB_Check;
    private ImageView mImgV_Pic;
    private ImageView mImg_Local;
    private ImageView mImg_Favourate;
    private ImageView mImg_Lock;
    private ImageView mImg_Selected;
    private TextView mTV_Name;
    private TextView mTV_Size;
    private TextView mTV_Time;
    private View mV_View;
    private TextView mBtn_ListMore;
    private ImageView mIv_PopUpWindow;
    private ImageView mImg_UpFolder;

    /**
     * Item currently bound to this row. It is replaced on each setFileData call with non-null
     * data, and the listeners use it to tell whether the row still shows the same item.
     */
    private FileData mFileData;
    private Context mContext;
    /**
     * Created on the constructing thread and used only to clear the highlight background after a
     * delay in startAnimation.
     */
    private Handler mHandler;

    public FileItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mHandler = new Handler();

    }

    /**
     * Child lookups wait until here because findViewById only finds the children once the layout
     * has inflated them.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupView();
    }

    private void setupView() {
        mCB_Check = (CheckBox) findViewById(R.id.file_item_check);
        mImgV_Pic = (ImageView) findViewById(R.id.file_item_pic);
        mImg_Local = (ImageView) findViewById(R.id.file_item_local);
        mImg_Favourate = (ImageView) findViewById(R.id.file_item_favourate);
        mImg_Lock = (ImageView) findViewById(R.id.file_item_lock);
        mImg_Selected = (ImageView) findViewById(R.id.file_item_selected);
        mTV_Name = (TextView) findViewById(R.id.file_item_name);
        mTV_Size = (TextView) findViewById(R.id.file_item_rights);
        mTV_Time = (TextView) findViewById(R.id.file_item_time);
        mV_View = (View) findViewById(R.id.item_view);
        mBtn_ListMore = (TextView) findViewById(R.id.btn_list_more);
        mIv_PopUpWindow = (ImageView) findViewById(R.id.file_pop_windows_btn);
        mImg_UpFolder = (ImageView) findViewById(R.id.file_up_folder);
    }

    public FileData getFileData() {
        return this.mFileData;
    }

    /**
     * type picks the folder icon rules: 0 uses the share and special-type icons, and any other
     * value uses the library icon for items with an empty parent path. isShowCheck switches the
     * row into multi-select mode, and more == 1 shows the load-more footer. A null fileData leaves
     * the row exactly as it was.
     */
    public void setFileData(FileData fileData, int position, int type, Boolean isShowCheck,
                            boolean isFolderList,
                            SyncImageLoader syncImageLoader, int more) {

        if (null != fileData) {
            this.mFileData = fileData;
            // Size and time are hidden for the header and for folders, which also removes the
            // extra bottom padding on the name.
            setDescribeVisibility(fileData.isHeader() || fileData.getDir() == 1 ? View.GONE : View.VISIBLE);
            mImg_UpFolder.setVisibility(fileData.isHeader() ? View.VISIBLE : View.GONE);
            mImgV_Pic.setVisibility(fileData.isHeader() ? View.INVISIBLE : View.VISIBLE);

            // The header row leads back to the parent, so every per-file widget and the footer are
            // hidden and the footer listener is cleared. The icon and name are greyed while
            // selection mode is on.
            if (fileData.isHeader()) {
                mTV_Name.setText(R.string.tip_file_list_header);
                mImg_Local.setVisibility(View.GONE);
                mImg_Lock.setVisibility(View.GONE);
                mIv_PopUpWindow.setVisibility(View.INVISIBLE);
                mCB_Check.setVisibility(View.GONE);
                setFavourateImageVisibilty(View.GONE);
                mImg_Selected.setVisibility(View.GONE);
                mV_View.setVisibility(View.GONE);
                mBtn_ListMore.setVisibility(View.GONE);
                mBtn_ListMore.setOnClickListener(null);
                mImgV_Pic.setImageResource(isShowCheck ? R.drawable.ic_back_unable : R.drawable.ic_back);
                mTV_Name.setTextColor(isShowCheck ? getResources().getColor(R.color.color_c) : getResources().getColor(R.color.color_0));
            } else {
                // The popup menu button shows only outside selection mode, outside the folder list
                // and for items with no special type (specialFileType <= 0).
                mIv_PopUpWindow
                        .setVisibility(!isShowCheck && !isFolderList && fileData.getSpecialFileType() <= 0 ? View.VISIBLE : View.INVISIBLE);
                mCB_Check.setVisibility(isShowCheck ? View.VISIBLE : View.GONE);
                setFavourateImageVisibilty(!isShowCheck && fileData.isFavourate() ? View.VISIBLE : View.GONE);
                // setChecked runs before the new listener is attached, so the only listener it can
                // trigger is one left by an earlier binding of this recycled row. That listener
                // writes to mFileData, which already holds the new item.
                if (isShowCheck) {
                    if (fileData.getSelected()) {
                        mCB_Check.setChecked(true);
                        setSelected(true);
                    } else {
                        mCB_Check.setChecked(false);
                        setSelected(false);
                    }
                    // Writes the checkbox state back to the item and asks StorageActivity to
                    // recount, so the selection outlives row recycling.
                    mCB_Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            mFileData.setSelected(isChecked);
                            StorageActivity.getStorageInstance().refreshSelectedCount();
                        }
                    });
                }
                mTV_Name.setText(fileData.getFilename());
                // For type 0, a folder with share 1 or a cmd of 1000 or above gets the local-sync,
                // cloud or share icon, checked in that order; failing that, special types 1 and 2
                // get their own bar icons. Other types use the library icon only when
                // getUpFullpath is empty.
                if (Integer.valueOf(fileData.getDir()) == 1) {
                    if (type == 0) {
                        if (fileData.getShare() == 1 || fileData.getCmd() >= 1000) {
                            if (fileData.isLocalAysnFolder()) {
                                mImgV_Pic.setImageResource(R.drawable.ic_local_aysn_dir);
                            } else if (fileData.isCoudAysnFolder()) {
                                mImgV_Pic.setImageResource(R.drawable.ic_cloud);
                            } else {
                                mImgV_Pic.setImageResource(R.drawable.ic_dir_share);
                            }
                        } else if (fileData.getSpecialFileType() == 1) {
                            mImgV_Pic.setImageResource(R.drawable.ic_on_bar_myfile);
                        } else if (fileData.getSpecialFileType() == 2) {
                            mImgV_Pic.setImageResource(R.drawable.ic_on_bar_teamfile);
                        } else {
                            mImgV_Pic.setImageResource(R.drawable.ic_dir);
                        }
                    } else {
                        if (fileData.getUpFullpath().length() == 0) {
                            mImgV_Pic.setImageResource(R.drawable.ic_on_bar_library);
                        } else {
                            mImgV_Pic.setImageResource(R.drawable.ic_dir);
                        }
                    }
                } else {
                    // The extension icon is set first, so a recycled row never keeps a previous
                    // item's picture while a thumbnail is pending.
                    mImgV_Pic.setImageResource(UtilFile.getExtensionIcon(mContext, fileData.getFilename()));
                    boolean isImgFile = false;
                    // Compares the extension with every entry in UtilFile.IMG; a match makes the
                    // file eligible for a thumbnail.
                    for (String imgType : UtilFile.IMG) {
                        if (imgType.equals(UtilFile.getExtension(fileData.getFilename()))) {
                            isImgFile = true;
                        }
                    }
                    if (isImgFile) {
                        String thumbNailUrl = fileData.getThumbSmall();
                        // A cached thumbnail is shown at once. Otherwise a load is queued for this
                        // position, unless save-flow mode is on and the network is available but
                        // not Wi-Fi.
                        Drawable cacheDrawable = syncImageLoader.loadCacheImage(thumbNailUrl);

                        DebugFlag.logInfo(LOG_TAG, "position:" + position + " name:" + fileData.getFilename());
                        if (cacheDrawable != null) {
                            mImgV_Pic.setImageDrawable(cacheDrawable);
                        } else {
                            // 省流量模式且非wifi
                            if (!(Config.getCurrentSaveFlowStatus(mContext)
                                    && Util.isNetworkAvailableEx() && !Util
                                    .isNetworkWifi(mContext))) {
                                syncImageLoader.loadImage(position, thumbNailUrl,
                                        new SyncImageLoader.OnImageLoadListener() {

                                            @Override
                                            public void onImageLoad(Integer t, Drawable drawable) {
                                                // A failed load falls back to the generic image
                                                // icon, but only if the row still shows this item.
                                                if (drawable == null) {
                                                    if (mFileData == fileData) {
                                                        mImgV_Pic.setImageResource(R.drawable.ic_img);
                                                    }
                                                } else {
                                                    // Views are recycled, so a late callback for another
                                                    // item must not overwrite the image now shown
                                                    // here.
                                                    if (mFileData == fileData) {
                                                        mImgV_Pic.setImageDrawable(drawable);
                                                    }
                                                }
                                            }

                                            // Errors leave the extension icon in place.
                                            @Override
                                            public void onError(Integer t) {
                                            }
                                        }, 0);
                            }
                        }
                    }
                    mTV_Size.setText(Util.formatFileSize(getContext(), fileData.getFilesize()));
                    mTV_Time.setText(Util.formateTime(fileData.getDateline()));
                }

                // The selected marker is the read-only counterpart of the checkbox: it shows only
                // outside selection mode and only for a selected item.
                mImg_Selected.setVisibility(isShowCheck || !fileData.getSelected() ? View.GONE
                        : View.VISIBLE);
                // Lock status 2 shows the edit icon and 1 shows the lock icon. Other positive
                // values keep the view visible with whatever image it already holds.
                if (fileData.getLockStatus() > 0) {
                    mImg_Lock.setVisibility(View.VISIBLE);
                    switch (fileData.getLockStatus()) {
                        case 2:
                            mImg_Lock.setImageResource(R.drawable.ic_edit);
                            break;
                        case 1:
                            mImg_Lock.setImageResource(R.drawable.ic_lock);
                        default:
                            break;
                    }
                } else {
                    mImg_Lock.setVisibility(View.GONE);
                }
                // Local items get the cache colours and the local marker, except in selection
                // mode, where every row uses the normal colours.
                if (fileData.isLocal() && !isShowCheck) {
                    mImg_Local.setVisibility(View.VISIBLE);
                    mTV_Name.setTextColor(mContext.getResources().getColor(R.color.cache_color_dark));
                    mTV_Time.setTextColor(mContext.getResources().getColor(R.color.cache_color_light));
                    mTV_Size.setTextColor(mContext.getResources().getColor(R.color.cache_color_light));
                } else {
                    mImg_Local.setVisibility(View.GONE);
                    mTV_Name.setTextColor(mContext.getResources().getColor(R.color.color_0));
                    mTV_Time.setTextColor(mContext.getResources().getColor(R.color.color_9));
                    mTV_Size.setTextColor(mContext.getResources().getColor(R.color.color_9));
                }

                // The adapter passes 1 only for the last loaded row when the total exceeds the
                // loaded count. The footer then asks the owning screen for the next page:
                // StorageActivity for the main list, or the context as a FolderActivity for the
                // folder list.
                if (more == 1) {
                    mV_View.setVisibility(View.VISIBLE);
                    mBtn_ListMore.setVisibility(View.VISIBLE);
                    mBtn_ListMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!isFolderList) {
                                StorageActivity.getStorageInstance().more();
                            } else {
                                ((FolderActivity) mContext).more();
                            }
                        }
                    });
                } else {
                    // The listener is cleared explicitly because a recycled footer row would
                    // otherwise keep the one from its previous binding.
                    mV_View.setVisibility(View.GONE);
                    mBtn_ListMore.setVisibility(View.GONE);
                    mBtn_ListMore.setOnClickListener(null);
                }
            }
        }
    }

    private void setFavourateImageVisibilty(int visibilty) {
        mImg_Favourate.setVisibility(visibilty);
    }

    /**
     * Gives the name a bottom padding of list_view_offset_for_center_in_parent while size and time
     * are shown, and none while they are hidden.
     */
    private void setDescribeVisibility(int visibility) {
        mTV_Name.setPadding(0, 0, 0,
                visibility == View.VISIBLE ? getResources()
                        .getDimensionPixelOffset(R.dimen.list_view_offset_for_center_in_parent) : 0);
        mTV_Size.setVisibility(visibility);
        mTV_Time.setVisibility(visibility);
    }

    /**
     * Shows the pressed background and removes it 500 ms later through mHandler. The adapter calls
     * this once for the highlighted item.
     */
    public void startAnimation() {
        setBackgroundResource(R.drawable.abs__list_pressed_holo_light);
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                setBackgroundDrawable(null);
            }
        }, 500);
    }
}
