/*
 * Adapts a list of UpdateFileData groups, each holding a list of FileData children, to an
 * ExpandableListView. It inflates a new row for each request and fills it through the row's setter
 * with one shared SyncImageLoader. Child rows get a bottom background when they are the last in
 * their group and a middle background otherwise. The scroll listener set in the constructor calls
 * lock on the loader while the list is touched or flung. When the list goes idle, the listener
 * sets a load limit from 0 to the last visible position and calls unlock.
 */
package com.braveto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.braveto.R;
import com.braveto.data.FileData;
import com.braveto.data.UpdateFileData;
import com.braveto.util.SyncImageLoader;

import java.util.ArrayList;

public class UpdateExpandAdapter extends BaseExpandableListAdapter {
	private LayoutInflater mInflater;
	private ExpandableListView mListView;
	private ArrayList<UpdateFileData> mList;
	private SyncImageLoader syncImageLoader;

	public UpdateExpandAdapter(Context context,ArrayList<UpdateFileData> list, ExpandableListView listView) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mList  = list;
		this.mListView = listView;
		// The list view must be non-null here, while a null list only yields zero groups.
		mListView.setOnScrollListener(onScrollListener);
		syncImageLoader = new SyncImageLoader();
	}

	@Override
	public int getGroupCount() {
		return mList == null?0:mList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group with a null file list counts as having no children.
		return mList.get(groupPosition).getFileList() == null? 0 : mList.get(groupPosition).getFileList().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mList.get(groupPosition).getFileList().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group and child ids are all 0, so ids are declared unstable.
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// convertView is ignored; each call inflates a new row.
		final UpdateItemGroupView item = (UpdateItemGroupView) mInflater.inflate(
				R.layout.fileupdate_group_ep_item, null);

		if (mList.size() > groupPosition) {
			// 获取数据
			UpdateFileData data = mList.get(groupPosition);
			// 设置数据到ItemView
			item.setUpdateFileData(data, groupPosition, syncImageLoader);
		}
		return item;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final UpdateItemChildView item = (UpdateItemChildView) mInflater.inflate(
				R.layout.fileupdate_child_ep_item, null);

		if (mList.get(groupPosition).getFileList().size() > childPosition) {
			// 获取数据
			FileData data = (FileData) mList.get(groupPosition).getFileList().get(childPosition);
			int size = mList.get(groupPosition).getFileList().size();
			// 设置数据到ItemView
			item.setFileData(data, childPosition, syncImageLoader);
			// For example, with 3 files, child 2 gets update_bottom and children 0 and 1 get
			// update_middle.
			if(childPosition==size-1){
				item.findViewById(R.id.fileupdate_child_ll).setBackgroundResource(R.drawable.update_bottom);
			}else{
				item.findViewById(R.id.fileupdate_child_ll).setBackgroundResource(R.drawable.update_middle);
			}
		}
		return item;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	//真正加载图片
	public void loadImage() {
		int start = 0;
		// end is a flat position that counts group and child rows alike, and the range starts at 0
		// whatever the scroll offset.
		int end = mListView.getLastVisiblePosition();

		syncImageLoader.setLoadLimit(start, end);
		syncImageLoader.unlock();
	}

	//滑动时候加锁
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch(scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				loadImage();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				syncImageLoader.lock();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				syncImageLoader.lock();
				break;
			default:
				break;
			}
		}



		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
		}

	};
}
