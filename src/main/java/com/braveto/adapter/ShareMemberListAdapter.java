/*
 * ListView adapter that puts contacts and groups in one index space, contacts first and then
 * groups. Every row shares one SyncImageLoader. The scroll listener installed by the constructor
 * locks the loader while the list is dragged or flung. On idle it sets the loader's range to the
 * visible positions and unlocks it, so only photos of rows on screen are fetched. getView picks
 * the setter on ShareMemberItemView by which list the position falls into.
 */
package com.braveto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.braveto.R;
import com.braveto.data.ContactData;
import com.braveto.data.GroupData;
import com.braveto.util.SyncImageLoader;

import java.util.ArrayList;

public class ShareMemberListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    private ArrayList<ContactData> mMemberList;

    private ArrayList<GroupData> mGroupList;

    private ListView mListView;

    /**
     * Shared by all rows; the position keys passed by the rows are checked against the load limit
     * set in loadImage.
     */
    SyncImageLoader syncImageLoader;

    public ShareMemberListAdapter(Context context, ArrayList<ContactData> memberlist,
            ArrayList<GroupData> grouplist, ListView listview) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMemberList = memberlist;
        mGroupList = grouplist;
        mListView = listview;
        syncImageLoader = new SyncImageLoader();
        mListView.setOnScrollListener(onScrollListener);
    }

    public ArrayList<ContactData> getList() {
        return mMemberList;
    }

    /**
     * Only the reference is replaced; the list redraws once notifyDataSetChanged is called.
     */
    public void setList(ArrayList<ContactData> list) {
        mMemberList = list;
    }

    public int getCount() {
        // Zero when either list is null. Otherwise, for example, 3 contacts and 2 groups give 5
        // rows.
        return (mMemberList == null || mGroupList == null) ? 0 : mMemberList.size() + mGroupList.size();
    }

    public Object getItem(int position) {
        // With 3 contacts, position 4 maps to group index 4 - 3 = 1, and position 2 maps to
        // contact index 2.
        return (mMemberList == null || mGroupList == null) ? null : position >= mMemberList.size() ? mGroupList
                .get(position - mMemberList.size()) : mMemberList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is reused as is; a new row is inflated without a parent.
        ShareMemberItemView itemView = (ShareMemberItemView) ((convertView == null) ? mInflater.inflate(
                R.layout.share_member_child_item, null) : convertView);
        itemView.setTag(position);
        // Positions at or beyond the combined size leave the recycled row's old content in place.
        if (mMemberList.size() + mGroupList.size() > position) {
            if (position < mMemberList.size()) {
                itemView.setContactData(mMemberList.get(position), position, syncImageLoader);
            } else if (position >= mMemberList.size()) {
                itemView.setGroupData(mGroupList.get(position - (mMemberList.size())));
            }
        }
        return itemView;
    }

    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Both drag and fling lock the loader so no photos are fetched mid-scroll; idle
            // restarts loading for the visible range.
            switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                syncImageLoader.lock();
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                loadImage();
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                syncImageLoader.lock();
                break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    /**
     * Clamps the last visible position to the final row index. For example, a last visible
     * position of 7 with 6 rows becomes 5. The range is set before unlocking, so queued loads are
     * filtered by it.
     */
    public void loadImage() {
        int start = mListView.getFirstVisiblePosition();
        int end = mListView.getLastVisiblePosition();
        if (end >= getCount()) {
            end = getCount() - 1;
        }
        syncImageLoader.setLoadLimit(start, end);
        syncImageLoader.unlock();
    }

    public ArrayList<GroupData> getGroupList() {
        return mGroupList;
    }

    /**
     * Replaces the reference only; the next getCount and getView calls use the new list.
     */
    public void setGroupList(ArrayList<GroupData> mGroupList) {
        this.mGroupList = mGroupList;
    }

}
