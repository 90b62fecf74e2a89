/*
 * Binds MemberData rows to member_child_item views whose thumbnails load through the inherited
 * image loader. attach wires up the scroll-driven loading. Each row receives its position, the
 * loader, the check-box flag and the emails already selected.
 */
package com.braveto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.braveto.R;
import com.braveto.data.MemberData;

import java.util.ArrayList;

/**
 * Member rows (member_child_item); selection is kept on the MemberData objects themselves.
 */
public class MemberListAdapter extends ThumbListAdapter<MemberData> {

    private LayoutInflater mInflater;
    private boolean mShowCheck;
    private String[] mAlreadySelected;

    public MemberListAdapter(Context context, ArrayList<MemberData> list, ListView listView,
            boolean showCheck, String[] alreadySelectedEmails) {
        mInflater = LayoutInflater.from(context);
        mList = list;
        mShowCheck = showCheck;
        // A null argument becomes an empty array, so rows never meet null.
        mAlreadySelected = alreadySelectedEmails == null ? new String[0] : alreadySelectedEmails;
        // attach sets this adapter's scroll listener on listView, so listView must not be null.
        attach(listView);
    }

    public ArrayList<MemberData> getList() {
        return mList;
    }

    /**
     * Redraws every row so that changed selection marks on the data objects show.
     */
    public void updateSelect() {
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberItemView view = (MemberItemView) (convertView == null
                ? mInflater.inflate(R.layout.member_child_item, null) : convertView);
        view.setMemberData(mList.get(position), position, syncImageLoader, mShowCheck, mAlreadySelected);
        return view;
    }
}
