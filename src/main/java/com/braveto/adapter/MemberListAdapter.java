package com.braveto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.braveto.R;
import com.braveto.data.MemberData;
import com.braveto.util.SyncImageLoader;

import java.util.ArrayList;

/**
 * Member rows (member_child_item); selection is kept on the MemberData objects themselves.
 */
public class MemberListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private ArrayList<MemberData> mList;
    private ListView mListView;
    private boolean mShowCheck;
    private String[] mAlreadySelected;
    SyncImageLoader syncImageLoader;

    public MemberListAdapter(Context context, ArrayList<MemberData> list, ListView listView,
            boolean showCheck, String[] alreadySelectedEmails) {
        mInflater = LayoutInflater.from(context);
        mList = list;
        mListView = listView;
        mShowCheck = showCheck;
        mAlreadySelected = alreadySelectedEmails == null ? new String[0] : alreadySelectedEmails;
        syncImageLoader = new SyncImageLoader();
        mListView.setOnScrollListener(onScrollListener);
    }

    public ArrayList<MemberData> getList() {
        return mList;
    }

    public void updateSelect() {
        notifyDataSetChanged();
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
        MemberItemView view = (MemberItemView) (convertView == null
                ? mInflater.inflate(R.layout.member_child_item, null) : convertView);
        view.setMemberData(mList.get(position), position, syncImageLoader, mShowCheck, mAlreadySelected);
        return view;
    }

    private void loadImage() {
        int start = mListView.getFirstVisiblePosition();
        int end = Math.min(mListView.getLastVisiblePosition(), getCount() - 1);
        syncImageLoader.setLoadLimit(Math.max(start - 1, 0), end);
        syncImageLoader.unlock();
    }

    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                loadImage();
            } else {
                syncImageLoader.lock();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };
}
