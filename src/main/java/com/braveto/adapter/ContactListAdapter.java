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
import com.braveto.util.SyncImageLoader;

import java.util.ArrayList;

/**
 * Contact rows (contact_item). The list may be null until the contacts arrive through setList.
 */
public class ContactListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private ArrayList<ContactData> mList;
    private ListView mListView;
    private boolean mShowCheck;
    private String[] mMemberEmails;
    SyncImageLoader syncImageLoader;

    public ContactListAdapter(Context context, ArrayList<ContactData> list, ListView listView,
            boolean showCheck, String[] memberEmails) {
        mInflater = LayoutInflater.from(context);
        mList = list;
        mListView = listView;
        mShowCheck = showCheck;
        mMemberEmails = memberEmails == null ? new String[0] : memberEmails;
        syncImageLoader = new SyncImageLoader();
        mListView.setOnScrollListener(onScrollListener);
    }

    public ArrayList<ContactData> getList() {
        return mList;
    }

    public void setList(ArrayList<ContactData> list) {
        mList = list;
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
        ContactItemView view = (ContactItemView) (convertView == null
                ? mInflater.inflate(R.layout.contact_item, null) : convertView);
        view.setContactData(mList.get(position), position, syncImageLoader, mShowCheck, mMemberEmails);
        return view;
    }

    private void loadImage() {
        int start = mListView.getFirstVisiblePosition();
        int end = Math.min(mListView.getLastVisiblePosition(), getCount() - 1);
        syncImageLoader.setLoadLimit(start, end);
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
