package com.braveto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.braveto.R;
import com.braveto.data.FavourateListData;
import com.braveto.data.FileData;
import com.braveto.net.NetManager;
import com.braveto.util.SyncImageLoader;

import java.util.ArrayList;

/**
 * Favourites page rows (favourate_item); local copies are marked through NetManager.queryLocalFile.
 */
public class FavourateListAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<FileData> mList;
    private FavourateListData mListData;
    private ListView mListView;
    SyncImageLoader syncImageLoader;

    public FavourateListAdapter(Context context, ListView listView, FavourateListData listData) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mListData = listData;
        mList = NetManager.queryLocalFile(context, listData == null ? null : listData.getFileList(), 0);
        syncImageLoader = new SyncImageLoader();
        mListView = listView;
        mListView.setOnScrollListener(onScrollListener);
    }

    public FavourateListData getListData() {
        return mListData;
    }

    public void setList(ArrayList<FileData> list) {
        mList = NetManager.queryLocalFile(mContext, list, 0);
    }

    public void updateLocal() {
        if (mList != null) {
            mList = NetManager.queryLocalFile(mContext, mList, 0);
            notifyDataSetChanged();
        }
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
        FavourateItemView view = (FavourateItemView) (convertView == null
                ? mInflater.inflate(R.layout.favourate_item, null) : convertView);
        view.setFileData(mList.get(position), position, syncImageLoader);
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
