package com.braveto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.braveto.R;
import com.braveto.data.FileData;
import com.braveto.data.RecycleListData;
import com.braveto.util.SyncImageLoader;

import java.util.ArrayList;

/**
 * Recycle bin rows (recycle_item). getList is never null: StorageActivity iterates it directly.
 */
public class RecycleListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private ArrayList<FileData> mList;
    private RecycleListData mListData;
    private ListView mListView;
    private boolean mShowCheck;
    SyncImageLoader syncImageLoader;

    public RecycleListAdapter(Context context, ListView listView, RecycleListData listData) {
        mInflater = LayoutInflater.from(context);
        mListData = listData;
        setList(listData == null ? null : listData.getFileList());
        syncImageLoader = new SyncImageLoader();
        mListView = listView;
        mListView.setOnScrollListener(onScrollListener);
    }

    public RecycleListData getListData() {
        return mListData;
    }

    public ArrayList<FileData> getList() {
        return mList;
    }

    public void setList(ArrayList<FileData> list) {
        mList = list == null ? new ArrayList<FileData>() : list;
    }

    public void setShowCheck(boolean showCheck) {
        mShowCheck = showCheck;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecycleItemView view = (RecycleItemView) (convertView == null
                ? mInflater.inflate(R.layout.recycle_item, null) : convertView);
        view.setFileData(mList.get(position), position, mShowCheck, syncImageLoader);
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
