/*
 * Shows the files of a RecycleListData as recycle_item rows with lazily loaded thumbnails. It
 * keeps the whole data object for callers and its file list for the rows. Whether rows show a
 * check box is a flag set after construction.
 */
package com.braveto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.braveto.R;
import com.braveto.data.FileData;
import com.braveto.data.RecycleListData;

import java.util.ArrayList;

/**
 * Recycle bin rows (recycle_item). getList is never null: StorageActivity iterates it directly.
 */
public class RecycleListAdapter extends ThumbListAdapter<FileData> {

    private LayoutInflater mInflater;
    private RecycleListData mListData;
    private boolean mShowCheck;

    public RecycleListAdapter(Context context, ListView listView, RecycleListData listData) {
        mInflater = LayoutInflater.from(context);
        mListData = listData;
        // A null listData yields an empty list rather than null.
        setList(listData == null ? null : listData.getFileList());
        attach(listView);
    }

    public RecycleListData getListData() {
        return mListData;
    }

    public ArrayList<FileData> getList() {
        return mList;
    }

    public void setList(ArrayList<FileData> list) {
        // Replacing the list does not redraw, so the caller must call notifyDataSetChanged.
        mList = list == null ? new ArrayList<FileData>() : list;
    }

    /**
     * Takes effect on rows bound at the next redraw.
     */
    public void setShowCheck(boolean showCheck) {
        mShowCheck = showCheck;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecycleItemView view = (RecycleItemView) (convertView == null
                ? mInflater.inflate(R.layout.recycle_item, null) : convertView);
        view.setFileData(mList.get(position), position, mShowCheck, syncImageLoader);
        return view;
    }
}
