package com.braveto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.braveto.R;
import com.braveto.data.LocalFileData;

import java.util.ArrayList;

/**
 * Local file picker rows (localfile_item). The list is the caller's own object, which a background
 * scan may still be filling; it is null when the folder could not be read.
 */
public class LocalFileListAdapter extends ThumbListAdapter<LocalFileData> {

    private LayoutInflater mInflater;

    public LocalFileListAdapter(Context context, ArrayList<LocalFileData> list, ListView listView) {
        mInflater = LayoutInflater.from(context);
        setList(list, listView);
    }

    public void setList(ArrayList<LocalFileData> list, ListView listView) {
        mList = list;
        attach(listView);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        LocalFileItemView view = (LocalFileItemView) (convertView == null
                ? mInflater.inflate(R.layout.localfile_item, null) : convertView);
        view.setFileData(mList.get(position), syncImageLoader, position);
        return view;
    }
}
