/*
 * Adapts a list of GroupData to group_item rows. Each row gets its group, whether to show a check
 * box and the ids already selected. A null list reads as empty for counting and lookup, and
 * recycled views are rebound instead of inflated again.
 */
package com.braveto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.braveto.R;
import com.braveto.data.GroupData;

import java.util.ArrayList;

/**
 * Group rows (group_item); no images, so no ListView or loader.
 */
public class GroupListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private ArrayList<GroupData> mList;
    private boolean mShowCheck;
    /**
     * Never null after construction: a null argument becomes an empty array, so rows can scan it
     * without a check.
     */
    private String[] mSelectedIds;

    public GroupListAdapter(Context context, ArrayList<GroupData> list, boolean showCheck,
            String[] selectedGroupIds) {
        mInflater = LayoutInflater.from(context);
        mList = list;
        mShowCheck = showCheck;
        mSelectedIds = selectedGroupIds == null ? new String[0] : selectedGroupIds;
    }

    /**
     * Returns the same list object the adapter shows, so edits made through it appear after
     * notifyDataSetChanged.
     */
    public ArrayList<GroupData> getList() {
        return mList;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList == null ? null : mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupItemView view = (GroupItemView) (convertView == null
                ? mInflater.inflate(R.layout.group_item, null) : convertView);
        view.setGroupData(mList.get(position), mShowCheck, mSelectedIds);
        return view;
    }
}
