package com.braveto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.braveto.R;
import com.braveto.data.FavourateListData;
import com.braveto.data.FileData;
import com.braveto.net.NetManager;

import java.util.ArrayList;

/**
 * Favourites page rows (favourate_item); local copies are marked through NetManager.queryLocalFile.
 */
public class FavourateListAdapter extends ThumbListAdapter<FileData> {

    private Context mContext;
    private LayoutInflater mInflater;
    private FavourateListData mListData;

    public FavourateListAdapter(Context context, ListView listView, FavourateListData listData) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mListData = listData;
        mList = NetManager.queryLocalFile(context, listData == null ? null : listData.getFileList(), 0);
        attach(listView);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        FavourateItemView view = (FavourateItemView) (convertView == null
                ? mInflater.inflate(R.layout.favourate_item, null) : convertView);
        view.setFileData(mList.get(position), position, syncImageLoader);
        return view;
    }
}
