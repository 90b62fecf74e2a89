/*
 * Turns a list of RelativeShareData into relative_share_item rows, and each row view binds its own
 * entry. A null list behaves as an empty one for count and item lookups.
 */
package com.braveto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.braveto.R;
import com.braveto.data.RelativeShareData;

import java.util.ArrayList;

/**
 * Related-share rows (relative_share_item); rows carry icons only, so the ListView is not used.
 */
public class RelativeListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private ArrayList<RelativeShareData> mList;

    public RelativeListAdapter(Context context, ListView listView, ArrayList<RelativeShareData> list) {
        mInflater = LayoutInflater.from(context);
        mList = list;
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
        // Views handed back by the list are rebound instead of inflated again; the cast expects
        // the layout's root to be a RelativeShareItemView.
        RelativeShareItemView view = (RelativeShareItemView) (convertView == null
                ? mInflater.inflate(R.layout.relative_share_item, null) : convertView);
        view.setFileData(mList.get(position));
        return view;
    }
}
