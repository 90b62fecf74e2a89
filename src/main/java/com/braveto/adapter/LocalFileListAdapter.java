package com.braveto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.braveto.R;
import com.braveto.data.LocalFileData;
import com.braveto.util.SyncImageLoader;

import java.util.ArrayList;

/**
 * Local file picker rows (localfile_item). The list is the caller's own object, which a background
 * scan may still be filling; it is null when the folder could not be read.
 */
public class LocalFileListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private ArrayList<LocalFileData> mList;
    private ListView mListView;
    SyncImageLoader syncImageLoader;

    public LocalFileListAdapter(Context context, ArrayList<LocalFileData> list, ListView listView) {
        mInflater = LayoutInflater.from(context);
        syncImageLoader = new SyncImageLoader();
        setList(list, listView);
    }

    public void setList(ArrayList<LocalFileData> list, ListView listView) {
        mList = list;
        mListView = listView;
        mListView.setOnScrollListener(onScrollListener);
    }

    public void resetSynImageLoader() {
        syncImageLoader.restore();
    }

    /**
     * Puts the "up" row first and marks it, so a click or the back key on it goes up a level.
     */
    public void addHeader(LocalFileData header) {
        if (mList != null) {
            header.setHeader(true);
            mList.add(0, header);
        }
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
        LocalFileItemView view = (LocalFileItemView) (convertView == null
                ? mInflater.inflate(R.layout.localfile_item, null) : convertView);
        view.setFileData(mList.get(position), syncImageLoader, position);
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
