package com.braveto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.braveto.R;
import com.braveto.data.ContactData;

import java.util.ArrayList;

/**
 * Contact rows (contact_item). The list may be null until the contacts arrive through setList.
 */
public class ContactListAdapter extends ThumbListAdapter<ContactData> {

    private LayoutInflater mInflater;
    private boolean mShowCheck;
    private String[] mMemberEmails;

    public ContactListAdapter(Context context, ArrayList<ContactData> list, ListView listView,
            boolean showCheck, String[] memberEmails) {
        mInflater = LayoutInflater.from(context);
        mList = list;
        mShowCheck = showCheck;
        mMemberEmails = memberEmails == null ? new String[0] : memberEmails;
        attach(listView);
    }

    public ArrayList<ContactData> getList() {
        return mList;
    }

    public void setList(ArrayList<ContactData> list) {
        mList = list;
    }

    public void updateSelect() {
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactItemView view = (ContactItemView) (convertView == null
                ? mInflater.inflate(R.layout.contact_item, null) : convertView);
        view.setContactData(mList.get(position), position, syncImageLoader, mShowCheck, mMemberEmails);
        return view;
    }
}
