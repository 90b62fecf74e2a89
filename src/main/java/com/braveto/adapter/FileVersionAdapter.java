/*
 * Feeds a list view one file_version_item row per VersionFileData. Each row view gets its entry
 * plus the local version string and does the comparison itself. Count and item lookups treat a
 * null list as empty, and views passed back by the list are reused.
 */
package com.braveto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.braveto.R;
import com.braveto.data.VersionFileData;

import java.util.ArrayList;

/**
 * Version rows (file_version_item); each row compares itself with the local version.
 */
public class FileVersionAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private ArrayList<VersionFileData> mList;
    /**
     * Passed unchanged to every row; the adapter compares nothing itself.
     */
    private String mLocalVersion;

    public FileVersionAdapter(Context context, ArrayList<VersionFileData> list, String localVersion) {
        mInflater = LayoutInflater.from(context);
        mList = list;
        mLocalVersion = localVersion;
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
        // A recycled view is rebound as is, and the cast expects the layout's root to be a
        // FileVersionItemVew.
        FileVersionItemVew view = (FileVersionItemVew) (convertView == null
                ? mInflater.inflate(R.layout.file_version_item, null) : convertView);
        view.setFileVersionData(mList.get(position), mLocalVersion);
        return view;
    }
}
