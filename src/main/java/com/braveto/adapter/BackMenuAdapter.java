/*
 * Adapts a replaceable list of BackMenuData into recycled BackMenuItemView rows, passing each
 * item's own selected flag so the row picks its background.
 */
package com.braveto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.braveto.R;
import com.braveto.data.BackMenuData;

import java.util.ArrayList;

public class BackMenuAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private Context mContext;
	private ArrayList<BackMenuData> mList;
	
	public ArrayList<BackMenuData> getList() {
		return mList;
	}

	public void setList(ArrayList<BackMenuData> list) {
		this.mList = list;
	}

	public BackMenuAdapter(Context context,ArrayList<BackMenuData> list){
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mList=list;
		mContext=context;
	}
	
	@Override
	public int getCount() {
		// A null list makes the adapter empty instead of failing.
		return mList!=null?mList.size():0;
	}

	@Override
	public Object getItem(int position) {
		return mList!=null?mList.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Appends to the same list object that getList returns; no change notification is sent here.
	 */
	public void addItem(BackMenuData item){
		mList.add(item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A recycled row is reused as is, and a new one is inflated only when there is none; the
		// cast needs back_menu_list_item's root to be a BackMenuItemView.
		BackMenuItemView itemView=(BackMenuItemView)convertView;
		if(itemView==null){
			itemView=(BackMenuItemView)mInflater.inflate(R.layout.back_menu_list_item, null);
		}
		
		// The tag carries the row position for later lookups on the view.
		itemView.setTag(position);
		// Rows at a position past the list end keep their previous content.
		if(mList.size()>position){
			itemView.setBackMenuData(mList.get(position),((BackMenuData)getItem(position)).isSelected());
		}
		return itemView;
	}
}
