/*
 * Backs an expandable list with one header per entry of the pic/video type string array. Under
 * groups 0 and 1 there is a single child holding a thumbnail grid: images under group 0, videos
 * under group 1. Each grid is served by a ThumbAdapter built once in the constructor over the
 * caller's GridItemData list, so both grids read the same item objects the caller passed in.
 * Tapping a grid cell sets that cell's checkbox to the opposite of the item's stored checked flag.
 */
package com.braveto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.braveto.R;
import com.braveto.data.GridItemData;
import com.braveto.util.DebugFlag;

import java.util.ArrayList;

public class PicVideoAdapter extends BaseExpandableListAdapter {
    private LayoutInflater mInflater;
    private ArrayList<GridItemData> mImageList, mVideoList;
    /**
     * Its length is the group count, and only groups 0 and 1 have a child, so extra entries would
     * show as headers with nothing under them.
     */
    private String[] mTypeArray;
    
    private ThumbAdapter mImageAapter,mVideoAapter;
    private Context mContext;
    
    public PicVideoAdapter(Context context, ArrayList<GridItemData> imageList, ArrayList<GridItemData> videoList) {
        mImageList = imageList;
        mVideoList = videoList;
        
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTypeArray = context.getResources().getStringArray(R.array.pic_video_uploader_type_array);
        mContext=context;
        
        // Both grid adapters are created once and reused on every getChildView call; 2 marks
        // images and 3 marks videos, matching the kinds LocalFileItemView passes to
        // SyncImageLoader.
        mImageAapter = new ThumbAdapter(mContext, null, mImageList, 2);
        mVideoAapter = new ThumbAdapter(mContext, null, mVideoList, 3);
    }
    @Override
    public int getGroupCount() {
        return mTypeArray.length;
    }
    @Override
    public int getChildrenCount(int groupPosition) {
        // Example: group 0 or 1 returns 1 because the whole grid is a single child; any other
        // group returns 0.
        int count = 0;
        switch (groupPosition) {
        case 0:
        case 1:
            count = 1;
            break;
        }
        return count;
    }
    @Override
    public Object getGroup(int groupPosition) {
        return mTypeArray[groupPosition];
    }
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Object object = null;
        switch (groupPosition) {
        case 0:
            object = mImageList.get(childPosition);
            break;
        case 1:
            object = mVideoList.get(childPosition);
            break;
        }
        return object;
    }
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }
    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are not stable when the lists change.
        return false;
    }
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View groupView = null;
        if (convertView == null) {
            groupView = mInflater.inflate(R.layout.grid_view_header, null);
        } else {
            groupView = convertView;
        }
        TextView groupTitle = (TextView) groupView.findViewById(R.id.grid_header_tv);
        // Group 0 and group 1 both take their title from the type array entry at their own index.
        switch (groupPosition) {
        case 0:
            groupTitle.setText(mTypeArray[groupPosition]);
            break;
        case 1:
            groupTitle.setText(mTypeArray[groupPosition]);
            break;
        }
        return groupView;
    }
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View childView = null;
        if (convertView == null) {
            childView = mInflater.inflate(R.layout.grid_view, null);
        } else {
            childView = convertView;
        }
        DebugFlag.logInfo(getClass().getSimpleName(), "childPosition:"+childPosition);
        AutoMeasureGridView gridview = (AutoMeasureGridView) childView.findViewById(R.id.gridview);
        //设置空白信息
        TextView textview =(TextView) childView.findViewById(R.id.empty);
        
        switch (groupPosition) {
        case 0:
            // The grid is passed to the adapter before the adapter is set on it, for both groups.
            mImageAapter.setGridViewListenner(gridview);
            gridview.setAdapter(mImageAapter);
            textview.setText(R.string.tip_no_pic_in_sd_card);
            // The empty view shows the no-pictures text when the image list has no items.
            gridview.setEmptyView(textview);
            gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    //切换该项复选框的选中状态
                    CheckBox cb=(CheckBox)view.findViewById(R.id.upload_item_check_item_cb);
                    // The new state is the negation of the item's stored flag, read from the
                    // adapter, not of the box's current check state.
                    cb.setChecked(!((GridItemData)mImageAapter.getItem(position)).isChecked());
                }
            });
            break;
        case 1:
            mVideoAapter.setGridViewListenner(gridview);
            gridview.setAdapter(mVideoAapter);
            textview.setText(R.string.tip_no_video_in_sd_card);
            // Same as group 0, with the no-video text and the video adapter.
            gridview.setEmptyView(textview);
            gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    //切换该项复选框的选中状态
                    CheckBox cb=(CheckBox)view.findViewById(R.id.upload_item_check_item_cb);
                    cb.setChecked(!((GridItemData)mVideoAapter.getItem(position)).isChecked());
                }
            });
            break;
        }
        return childView;
    }
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are not selectable; taps inside the grid go to the grid's own item click
        // listener set above.
        return false;
    }
}
