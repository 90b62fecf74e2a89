package com.braveto.adapter;

import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.braveto.util.SyncImageLoader;

import java.util.ArrayList;

/**
 * Rows of a list whose thumbnails load through SyncImageLoader: loading is locked while the list moves
 * and unlocked for the visible rows, plus one above, once it comes to rest (as FileListAdapter does).
 */
abstract class ThumbListAdapter<T> extends BaseAdapter {

    ArrayList<T> mList;
    ListView mListView;
    SyncImageLoader syncImageLoader = new SyncImageLoader();

    void attach(ListView listView) {
        mListView = listView;
        mListView.setOnScrollListener(onScrollListener);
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
