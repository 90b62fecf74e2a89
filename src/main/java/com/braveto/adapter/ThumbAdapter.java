/*
 * Shows a grid of thumbnails from a GridItemData list, one cell per item. Each cell has an image
 * loaded from the item's SD-card path and a checkbox whose state is written back into the item.
 * getView reuses convertView and shows a placeholder. It then uses a cached drawable or starts an
 * asynchronous load tagged with the position, and applies the result only if the cell still shows
 * that position. The scroll listener calls lock on the loader while the grid is touched or flung;
 * once idle, it sets the load limit to the visible range and calls unlock. A grid passed as null
 * at construction must later be given through setGridViewListenner.
 */
package com.braveto.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;

import com.braveto.R;
import com.braveto.data.GridItemData;
import com.braveto.util.DebugFlag;
import com.braveto.util.SyncImageLoader;

import java.util.ArrayList;

public class ThumbAdapter extends BaseAdapter {
	private int mRow;
	private final Context mContext;

	/** 存放图片路径，checkbox状态 **/
	private ArrayList<GridItemData> mGridDataList = null;
	private SyncImageLoader mSyncImageLoader;
	private GridView mGridView;
	private int mThumbType;

	public ThumbAdapter(Context c,GridView gridView ,ArrayList<GridItemData> gridDataList ,int thumbType) {

		mContext = c;
		mSyncImageLoader = new SyncImageLoader();
		mGridView = gridView;
		mGridDataList = gridDataList;
		if(gridView != null){
			gridView.setOnScrollListener(onScrollListener);
		}
		mThumbType = thumbType;
	}

	@Override
	public int getCount() {
		return mGridDataList==null?0:mGridDataList.size();
	}

	public void setGridViewListenner(GridView gridView){
		mGridView = gridView;
		gridView.setOnScrollListener(onScrollListener);
	}
	@Override
	public Object getItem(int position) {
		return mGridDataList!=null?mGridDataList.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final GridViewItemLayout view;
		if(convertView == null)
			view = (GridViewItemLayout) LayoutInflater.from(mContext).inflate(R.layout.grid_view_upload_item, null);
		else
			view = (GridViewItemLayout) convertView;
		final ImageView imageView = (ImageView)view.findViewById(R.id.upload_item_img);
		final CheckBox checkBox = (CheckBox)view.findViewById(R.id.upload_item_check_item_cb);		
		// Both values come from the item at this position; the list is read directly, so a
		// position past its end throws.
		final String url = mGridDataList.get(position).getSdCardPath();
		final boolean checked = mGridDataList.get(position).isChecked();
		DebugFlag.logInfo(getClass().getSimpleName(),"position:"+position);

		// 复用的view上还挂着上一个位置的监听，先解除
		checkBox.setOnCheckedChangeListener(null);
		// With no listener attached, restoring the saved state here writes nothing back into the
		// list.
		checkBox.setChecked(checked);
		view.findViewById(R.id.upload_item_pressed_view).setBackgroundResource(checked? R.drawable.abs__list_pressed_holo_light:R.drawable.abs__list_selector_holo_light);

		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// position is the one captured when this cell was bound, so the change goes to
				// that item even after scrolling.
				mGridDataList.get(position).setChecked(isChecked);
				view.findViewById(R.id.upload_item_pressed_view).setBackgroundResource(isChecked? R.drawable.abs__list_pressed_holo_light:R.drawable.abs__list_selector_holo_light);
			}

		});

		// The placeholder replaces any image left from the position this recycled cell showed
		// before.
		imageView.setImageResource(R.drawable.ic_img);
		imageView.setTag(R.id.upload_item_img, Integer.valueOf(position));

		//真正加载图片入口		
		Drawable drawable = mSyncImageLoader.loadCacheImage(url);
		if(drawable != null){
			imageView.setImageDrawable(drawable);
		}else{
			//随便定义的，只要区分不同的Task就可以了
			final Integer tag = position;
			mSyncImageLoader.loadImage(tag, url,
					new SyncImageLoader.OnImageLoadListener() {
				@Override
				public void onImageLoad(Integer t, Drawable drawable) {
					// Only a result whose tag matches the position the view currently shows is applied.
					if(t.equals(imageView.getTag(R.id.upload_item_img))){
						// For example, a cell bound for position 3 and then reused for position 20
						// carries tag 20, so a late result with t = 3 is dropped.
						imageView.setImageDrawable(drawable);
					}
				}
				@Override
				public void onError(Integer t) {

				}
			} ,mThumbType); 
		}
		return view;
	}

	/**
	 * 只在滚动停止时调用，因当正在滚动时，停止图片加载线程，在GridView滚动完毕后再加载被回收过的图片
	 */
	private void loadImage() {
		int start = mGridView.getFirstVisiblePosition();
		int end = mGridView.getLastVisiblePosition();
		// end is clamped to the last item index; with 25 items and an end of 30, the limit becomes
		// start to 24.
		if(end >= getCount()){
			end = getCount()-1;		
		}
		mSyncImageLoader.setLoadLimit(start, end);
		mSyncImageLoader.unlock();
		DebugFlag.logInfo(getClass().getSimpleName(),"start:"+start+"end:"+end);
	}
	//滑动时为了滑动流畅首先挂起线程加载图片；
	//SCROLL_STATE_IDLE时加载真正可见区域
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch(scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				loadImage();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				mSyncImageLoader.lock();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				mSyncImageLoader.lock();
				break;
			default:
				break;
			}
		}

		;
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
		};
	};
}
