/*
 * Adapts a list of FileData to a ListView of FileItemView rows and owns one popup menu shared by
 * all rows. The list is built from FileListData at construction, replaced by setList, extended
 * page by page by addList and given a back-row header by addHeader. Every step except addHeader
 * passes it through NetManager.queryLocalFile with the adapter's data type. mCount holds the total
 * item count, and getView compares it with the loaded size to put a load-more footer on the last
 * row. A scroll listener locks the thumbnail loader while the list moves and, once it stops, gives
 * it the visible range and unlocks it. Menu actions are forwarded to StorageActivity.
 */
package com.braveto.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.braveto.R;
import com.braveto.StorageActivity;
import com.braveto.data.FileData;
import com.braveto.data.FileListData;
import com.braveto.net.NetManager;
import com.braveto.util.SyncImageLoader;
import com.braveto.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件夹列表适配器
 */
public class FileListAdapter extends BaseAdapter {
    private final String LOG_TAG = "FileListAdapter";
    /**
     * Positions of entries in the more-actions dialog. Each menu array is filled at these indices,
     * and the dialog's which value is matched against them.
     */
    private static final int CM_RENAME = 0;
    private static final int CM_SEND_TO_ANOTHER = 1;
    private static final int CM_DELETE = 2;
    private static final int CM_DELETE_LOCAL = 3;
    private static final int CM_VERSION = 4;

    private ArrayList<FileData> mList;
    private Context mContext;
    private LayoutInflater mInflater;
    private ListView mListView;
    /**
     * Full path of an item to flash once; getView clears it after the first matching row.
     */
    private String mHighlightItemStr;
    SyncImageLoader syncImageLoader;
    private FileListData mListData;

    /**
     * One popup and content view serve every row; each tap on a row's menu button rebinds the
     * popup's buttons to that row's item.
     */
    private PopupWindow mMenuPop;
    private View mPopView;
    /**
     * Popup height in dip, converted to pixels each time the popup opens.
     */
    private final static int POP_WINDOW_HEIGHT = 96;
    private Boolean mIsShowCheck = false;
    /**
     * Decides whether the popup's more-actions section is shown; getView reads it on every call.
     */
    private boolean isPopMoreOperaionShow = true;

    public PopupWindow getmMenuPop() {
        return mMenuPop;
    }

    public void setIsShowCheck(Boolean isShowCheck) {
        this.mIsShowCheck = isShowCheck;
    }

    // 数据同步
    private int mCount;
    /**
     * Data type passed to queryLocalFile and to each row, where 0 selects the share and
     * special-type folder icons.
     */
    private int mDataType;
    private boolean isFolderList;

    public void setHighlightItemString(String highlight) {
        this.mHighlightItemStr = highlight;
    }

    /**
     * The ListView's scroll listener is replaced here, so the adapter must be built with the list
     * it will serve. A null listData passes null to queryLocalFile, and getCount treats a null
     * list as empty.
     */
    public FileListAdapter(Context context, FileListData listData, ListView listView,
                           boolean isFolderList, int type, int count) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDataType = type;
        mCount = count;
        mListData = listData;
        this.isFolderList = isFolderList;
        mList = NetManager.queryLocalFile(context,
                listData == null ? null : listData.getFileList(), mDataType);
        syncImageLoader = new SyncImageLoader();
        mListView = listView;
        mListView.setOnScrollListener(onScrollListener);

        // The popup fills its parent in both directions until a tap sets its height, and it is
        // made outside-touchable.
        mPopView = mInflater.inflate(R.layout.menu_popup_window, null);
        mMenuPop = new PopupWindow(mPopView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mMenuPop.setAnimationStyle(R.style.PopupWindowAnimation);
        mMenuPop.setOutsideTouchable(true);
    }

    private StorageActivity getStorageActivity() {
        return StorageActivity.getStorageInstance();
    }

    public ArrayList<FileData> getList() {
        return mList;
    }

    public FileListData getListData() {
        return mListData;
    }

    /**
     * Replaces the whole list and the total count, as for a fresh first page.
     */
    public void setList(ArrayList<FileData> list, int count) {
        this.mCount = count;
        mList = NetManager.queryLocalFile(mContext, list, mDataType);
    }

    public void addList(ArrayList<FileData> addList, int start, int count) {
        // start and count are the server's; a back row at the top shifts both by one
        int header = mList != null && !mList.isEmpty() && mList.get(0).isHeader() ? 1 : 0;
        start += header;
        count += header;
        // If the page starts inside the loaded list, the tail from start is compared with addList.
        // An equal tail means the page is already present and nothing changes. Otherwise the
        // result is the first start items followed by addList, with the old tail dropped, and it
        // is copied into a new list rather than left as a view. Example: with a header and 21
        // loaded rows, server start 20 becomes 21, which is not below size 21, so the page is
        // appended.
        if (mList != null && start < mList.size()) {
            if (!mList.subList(start, mList.size()).equals(addList)) {
                List<FileData> temp = mList.subList(0, start);
                temp.addAll(addList);
                mList = new ArrayList<FileData>(temp);
            }
        } else {
            // When start is at or past the end, the page is appended, or it becomes the list
            // itself if none exists yet.
            if (mList != null) {
                mList.addAll(addList);
            } else {
                mList = addList;
            }
        }
        mList = NetManager.queryLocalFile(mContext, mList, mDataType);
        this.mCount = count;
    }

    /**
     * Marks the item as the header, puts it at position 0 and raises mCount so the footer
     * comparison in getView still counts it. Nothing happens when no list exists.
     */
    public void addHeader(FileData header) {
        if (mList != null) {
            header.setHeader(true);
            mList.add(0, header);
            mCount++;
        }
    }

    public void setPopMoreBtnShow(boolean isPopMoreOperaionShow) {
        this.isPopMoreOperaionShow = isPopMoreOperaionShow;
    }

    /**
     * Runs queryLocalFile again over the current list, then redraws.
     */
    public void updateLocal() {
        if (mList != null) {
            mList = NetManager.queryLocalFile(mContext, mList, mDataType);
            notifyDataSetChanged();
        }
    }

    public void updateSelect() {
        if (mList != null) {
            notifyDataSetChanged();
        }
    }

    /**
     * Worked example: first visible 5, last visible 14 and 12 rows give the range 4..11. One row
     * above the visible area is included, and start never goes below 0.
     */
    private void loadImage() {
        int start = mListView.getFirstVisiblePosition();
        int end = mListView.getLastVisiblePosition();
        if (end >= getCount()) {
            end = getCount() - 1;
        }
        start--;
        if (start < 0) {
            start = 0;
        }
        syncImageLoader.setLoadLimit(start, end);
        syncImageLoader.unlock();
    }

    public void resetSynImageLoader() {
        syncImageLoader.restore();
    }

    /**
     * Touch scrolling and flinging lock the loader; on idle, loadImage sets the range and then
     * unlocks it.
     */
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    loadImage();
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    syncImageLoader.lock();
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    syncImageLoader.lock();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
        }
    };

    /**
     * Collapses the search action view if it is expanded; called just before the popup opens.
     */
    public void hideSearchView() {
        MenuItem item = getStorageActivity().getMenuItemSearch();
        if (getStorageActivity().getMenuItemSearch().isActionViewExpanded()) {
            item.collapseActionView();
        }
    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int index) {
        return mList != null ? mList.get(index) : null;
    }

    @Override
    public long getItemId(int index) {
        // The position doubles as the id, so ids do not follow an item when the list changes.
        return index;
    }

    /**
     * Rows are recycled through convertView, which must be a FileItemView inflated from file_item.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FileItemView view;
        if (convertView == null) {
            view = (FileItemView) mInflater.inflate(R.layout.file_item, null);
        } else {
            view = (FileItemView) convertView;
        }
        // 显示popWindow
        final int index = position;
        final ImageView mIv_PopUpWindow = (ImageView) view.findViewById(R.id.file_pop_windows_btn);
        // These are the shared popup's buttons, not the row's. They are rebound only when this
        // row's menu button is tapped, so they act on the row that opened the popup.
        final ImageButton talkBtn = (ImageButton) mPopView.findViewById(R.id.pop_talk_btn);
        final ImageButton shareLinkBtn = (ImageButton) mPopView.findViewById(R.id.pop_share_btn);
        final ImageButton favourateBtn = (ImageButton) mPopView.findViewById(R.id.pop_favourate_btn);
        final TextView favourateTv = (TextView) mPopView.findViewById(R.id.pop_favourate_tv);
        final ImageButton moreBtn = (ImageButton) mPopView.findViewById(R.id.pop_more_btn);
        RelativeLayout moreRl = (RelativeLayout) mPopView.findViewById(R.id.pop_more_rl);
        moreRl.setVisibility(isPopMoreOperaionShow ? View.VISIBLE : View.GONE);
        final FileData data = (FileData) mList.get(position);
        final LinearLayout ll = (LinearLayout) mPopView.findViewById(R.id.ll);

        mIv_PopUpWindow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A tap on an open popup only closes it. Otherwise the search view is collapsed,
                // the cover is shown and the popup drops below the anchor shifted up 16 pixels;
                // its background depends on whether it ended up above or below the anchor.
                mMenuPop.setHeight(Util.dip2px(mContext, POP_WINDOW_HEIGHT));
                if (mMenuPop.isShowing()) {
                    mMenuPop.dismiss();
                } else {
                    hideSearchView();
                    getStorageActivity().showCoverPop();
                    mMenuPop.showAsDropDown(view, 0, -16);
                    if (mMenuPop.isAboveAnchor()) {
                        ll.setBackgroundResource(R.drawable.filelist_popupwindow_up_bg);
                    } else {
                        ll.setBackgroundResource(R.drawable.filelist_popupwindow_down_bg);
                    }
                    mIv_PopUpWindow.setImageResource(R.drawable.btn_show_pop_window_selected);
                    // Dismissal restores the button image and hides the cover, whichever action
                    // closed the popup.
                    mMenuPop.setOnDismissListener(new PopupWindow.OnDismissListener() {

                        @Override
                        public void onDismiss() {
                            mIv_PopUpWindow.setImageResource(R.drawable.btn_show_pop_window_normal);
                            getStorageActivity().hideCoverPop();
                        }
                    });

                    shareLinkBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mMenuPop.dismiss();
                            getStorageActivity().showShare(data);
                        }
                    });

                    // 添加显示收藏状态
                    if (data.isFavourate()) {
                        favourateTv.setText(mContext.getString(R.string.cm_cancel_favourate));
                        favourateBtn.setBackgroundResource(R.drawable.btn_cancel_favourate);
                    } else {
                        favourateTv.setText(mContext.getString(R.string.cm_favourate));
                        favourateBtn.setBackgroundResource(R.drawable.btn_favourate);
                    }

                    favourateBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mMenuPop.dismiss();
                            getStorageActivity().showFavourateOperation(data);
                        }
                    });

                    talkBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mMenuPop.dismiss();
                            getStorageActivity().showTalk(data);
                        }
                    });
                    // Menu sizes are 5 entries for local items, 3 for folders and 4 for other
                    // files. For example, a non-local file gets rename, send, delete and version
                    // at index 3.
                    final String[] menuItems;
                    if (data.isLocal()) {
                        menuItems = new String[5];
                    } else if (data.getDir() == 1) {
                        menuItems = new String[3];
                    } else {
                        menuItems = new String[4];
                    }
                    if (data.getDir() == 1) {
                        menuItems[CM_RENAME] = mContext.getString(R.string.cm_folder_rename);
                        menuItems[CM_DELETE] = mContext.getString(R.string.cm_folder_delete);
                    } else {
                        menuItems[CM_RENAME] = mContext.getString(R.string.cm_file_rename);
                        menuItems[CM_DELETE] = mContext.getString(R.string.cm_file_delete);
                        if (data.isLocal()) {
                            menuItems[CM_DELETE_LOCAL] = mContext
                                    .getString(R.string.cm_file_delete_local);
                        }
                        // Version always takes the last slot: index 4 for local files and 3
                        // otherwise.
                        menuItems[menuItems.length - 1] = mContext.getString(R.string.cm_version);
                    }
                    menuItems[CM_SEND_TO_ANOTHER] = mContext.getString(R.string.cm_send_to_another_app);
                    moreBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mMenuPop.dismiss();
                            // The title reads the list at the bound position when the button is
                            // tapped, while the actions use the data captured when the row was
                            // bound.
                            Dialog ad = new AlertDialog.Builder(mContext)
                                    .setTitle(mList.get(index).getFilename())
                                    .setItems(menuItems, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case CM_RENAME:
                                                    getStorageActivity().showRenameDialog(data);
                                                    break;
                                                case CM_SEND_TO_ANOTHER:
                                                    if (data.getDir() == 1) {
                                                        getStorageActivity().sendFolder(data);
                                                    } else {
                                                        getStorageActivity().sendFile(data);
                                                    }
                                                    break;
                                                case CM_DELETE:
                                                    getStorageActivity().showDeleteDialog(data);
                                                    break;
                                                // Index 3 means delete-local only in a five-entry
                                                // menu; in a four-entry file menu it is the version
                                                // entry, so non-local items go to showVersion.
                                                case CM_DELETE_LOCAL:
                                                    if (data.isLocal()) {
                                                        getStorageActivity().deleteLocalFile(data);
                                                    } else {
                                                        getStorageActivity().showVersion(data);
                                                    }
                                                    break;
                                                case CM_VERSION:
                                                    getStorageActivity().showVersion(data);
                                                    break;
                                            }
                                        }
                                    }).create();
                            ad.show();
                        }
                    });
                }
            }
        });

        // The footer flag is 1 only for the last row when mCount exceeds the loaded size. For
        // example, 30 loaded of 50 total gives 1 at position 29 and 0 everywhere else.
        int count = mList.size();
        if (count > position) {
            view.setFileData(mList.get(position), position, mDataType, mIsShowCheck,
                    isFolderList, syncImageLoader, count > position && mCount > count
                            && count - 1 == position ? 1 : 0);
        }
        // A row whose item's full path matches the highlight string flashes once. The string is
        // then cleared, so later rebinds of the same item don't flash again.
        if (mHighlightItemStr != null && mHighlightItemStr.equals(view.getFileData().getFullpath())) {

            view.startAnimation();
            mHighlightItemStr = null;

        }
        return view;
    }

}
