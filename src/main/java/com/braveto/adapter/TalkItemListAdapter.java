/*
 * Adapts a list of RemindData groups, each holding a list of CommentsData children, to an
 * ExpandableListView, and inflates a new row view for every group and child request. All rows
 * share one PopupWindow built in the constructor. A group click toggles it with the reply row
 * visible and binds its comment button to TalkActivity.showDialogMessageReply for that group. A
 * child click hides the reply row and opens the popup only for the logged-in user's own comment.
 * Scroll state drives the shared SyncImageLoader: scrolling calls lock, and going idle sets a load
 * limit and calls unlock.
 */
package com.braveto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.braveto.HttpEngine;
import com.braveto.R;
import com.braveto.TalkActivity;
import com.braveto.data.CommentsData;
import com.braveto.data.RemindData;
import com.braveto.data.UserInfoData;
import com.braveto.util.SyncImageLoader;
import com.braveto.util.Util;

import java.util.ArrayList;

public class TalkItemListAdapter extends BaseExpandableListAdapter {
	private static final String LOG_TAG = "TalkItemListAdapter";
	/**
	 * Converted with Util.dip2px and passed as the y offset of showAsDropDown, so the popup is
	 * drawn 32 dp higher than the bottom edge of the row it hangs from.
	 */
	private static final int POP_WINDOW_Y_OFFSET = -32;
	/**
	 * Height in dp, converted to pixels in the constructor, where it replaces the WRAP_CONTENT
	 * height the popup is created with.
	 */
	private static final int POP_WINDOW_HEIGHT = 96;
	private LayoutInflater mInflater;
	private ExpandableListView mListView;
	private ArrayList<RemindData> mRemindList;
	SyncImageLoader syncImageLoader ;
	/**
	 * One popup view and window serve every row, so findViewById on popView returns the same ll,
	 * bg_ll and pop_talk_ll instances in every getChildView and getGroupView call, and each click
	 * rebinds their listeners.
	 */
	private View popView;
	private PopupWindow pop;
	private TalkActivity mTalkActivity;


	public PopupWindow getPop() {
		return pop;
	}

	public void setPop(PopupWindow pop) {
		this.pop = pop;
	}

	/**
	 * The list view must be non-null because its scroll listener is set here. A null remindList
	 * only yields zero groups, since the other lookups index it directly.
	 */
	public TalkItemListAdapter(TalkActivity context, ArrayList<RemindData> remindList ,ExpandableListView listView) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRemindList = remindList;
		mListView = listView;
		syncImageLoader = new SyncImageLoader();
		mListView.setOnScrollListener(onScrollListener);
		// 构造浮动窗口
		popView = mInflater.inflate(R.layout.talk_popup_window, null);
		this.pop = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		pop.setOutsideTouchable(true);
		this.pop.setHeight(Util.dip2px(context, POP_WINDOW_HEIGHT));//设置弹出窗口的高度
		this.pop.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
		mTalkActivity = context;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mRemindList.get(groupPosition).getCommentsList().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The child id is the child's index, so it is unique only within its group.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {

		// convertView is ignored, so each call inflates a new row and attaches fresh listeners to
		// it.
		final CommentsItemView itemView = (CommentsItemView) mInflater.inflate(
				R.layout.comments_item, null);

		final LinearLayout ll = (LinearLayout) popView.findViewById(R.id.ll);
		final LinearLayout ll2 = (LinearLayout) popView.findViewById(R.id.bg_ll);
		final LinearLayout ll3 = (LinearLayout) popView.findViewById(R.id.pop_talk_ll);
		Button button = (Button)popView.findViewById(R.id.pop_delete_btn);
		// 设置Tag
		itemView.setTag(childPosition);

		// The size check skips binding when childPosition is past the comment list, which leaves
		// the row without data.
		if (mRemindList.get(groupPosition).getCommentsList().size() > childPosition) {
			// 获取数据
			CommentsData remindData = (CommentsData) mRemindList.get(groupPosition).getCommentsList().get(childPosition);
			// 设置数据到ItemView
			itemView.setCommentsData(remindData, childPosition, syncImageLoader);
		}

		// 设置点击事件
		itemView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final CommentsData data = itemView.getCommentsData();
				// The reply row is hidden for comments; group clicks show it again. This is needed
				// because the shared popup view keeps whatever visibility the last click set.
				ll3.setVisibility(View.GONE);
				UserInfoData userdata = HttpEngine.getInstance().getUserInfoData();
				//显示隐藏popupwindow
				if (pop.isShowing()) {
					// 隐藏窗口，如果设置了点击窗口外小时即不需要此方式隐藏
					pop.dismiss();
				} else {
					// The popup opens for a comment only when a user is logged in and the username
					// equals the comment's member name. Any other click only closes an already
					// open popup.
					if (userdata!=null && userdata.getUsername().equals(data.getMemberName())) {
						// 显示窗口
						pop.showAsDropDown(v, 0, Util.dip2px(mTalkActivity, POP_WINDOW_Y_OFFSET)); // 设置layout在elv的位置
						// After showing, isAboveAnchor reports whether the window was placed above
						// the row instead of below it, and the matching up or down background is
						// chosen.
						if (pop.isAboveAnchor()) {
							ll.setBackgroundResource(R.drawable.talk_popupwindow_up_bg);
						} else {
							ll.setBackgroundResource(R.drawable.talk_popupwindow_down_bg);
						}
					}
				}
				//响应取消
				ll2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						pop.dismiss();
					}
				});

			}
		});
		// This listener goes on the parent list rather than on a row, and only when group 0 is
		// bound, so touches that reach the list itself also close the popup. Each bind of group 0
		// replaces the listener.
		if(groupPosition==0){
			parent.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Consuming the down event that closes the popup stops the same tap from
					// clicking the row and reopening it. With no popup showing, returning false
					// lets the click go ahead.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if(pop.isShowing()){
							pop.dismiss();
							return true;
						}

					}
					return false;
				}
			});
		}
		itemView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Same close-and-consume rule as the parent listener, applied to this row alone.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if(pop.isShowing()){
						pop.dismiss();
						return true;
					}

				}
				return false;
			}
		});

		return itemView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mRemindList.get(groupPosition).getCommentsList().size();
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		return 0;
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mRemindList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		// A null list counts as zero groups.
		return mRemindList == null ? 0 : mRemindList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		final
		RemindItemView itemView = (RemindItemView) mInflater.inflate(
				R.layout.talk_item, null);

		final LinearLayout ll = (LinearLayout) popView.findViewById(R.id.ll);
		final LinearLayout ll2 = (LinearLayout) popView.findViewById(R.id.bg_ll);
		final LinearLayout ll3 = (LinearLayout) popView.findViewById(R.id.pop_talk_ll);
		Button button = (Button)popView.findViewById(R.id.pop_delete_btn);
		Button btn = (Button) popView.findViewById(R.id.pop_comment_btn);
		// 设置Tag
		itemView.setTag(groupPosition);

		if (mRemindList.size() > groupPosition) {
			// 获取数据
			RemindData remindData = (RemindData) mRemindList.get(groupPosition);
			// 设置数据到ItemView
			itemView.setRemindData(remindData, groupPosition, syncImageLoader, 0);
		}
		// 设置点击事件
		itemView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final RemindData data = itemView.getRemindData();
				// Group rows show the reply row that child clicks hide.
				ll3.setVisibility(View.VISIBLE);
				//显示隐藏popupwindow
				if (pop.isShowing()) {
					// 隐藏窗口，如果设置了点击窗口外小时即不需要此方式隐藏
					pop.dismiss();
				} else {
					// 显示窗口
					pop.showAsDropDown(v, 0, Util.dip2px(mTalkActivity, POP_WINDOW_Y_OFFSET)); // 设置layout在elv的位置
					if (pop.isAboveAnchor()) {
						ll.setBackgroundResource(R.drawable.talk_popupwindow_up_bg);
					} else {
						ll.setBackgroundResource(R.drawable.talk_popupwindow_down_bg);
					}
				}	
				//响应评论
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The popup is dismissed before the reply dialog opens for the RemindData
						// captured when this row was clicked.
						pop.dismiss();
						mTalkActivity.showDialogMessageReply(data);

					}
				});
				//响应取消
				ll2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						pop.dismiss();

					}
				});

			}
		});
		if(groupPosition==0){
			parent.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if(pop.isShowing()){
							pop.dismiss();
							return true;
						}

					}
					return false;
				}
			});
		}
		itemView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if(pop.isShowing()){
						pop.dismiss();
						return true;
					}

				}
				return false;
			}
		});
		return itemView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {

	}

	@Override
	public void onGroupExpanded(int groupPosition) {

	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, so they are declared unstable.
		return false;
	}


	//真正加载图片
	public void loadImage() {
		// The limit starts at 0 rather than at the first visible row, and the end is a flat
		// position that counts group and child rows alike. For example, with 12 as the last
		// visible position, the limit is 0 to 12.
		int start = 0;
		int end = mListView.getLastVisiblePosition();

		syncImageLoader.setLoadLimit(start, end);
		syncImageLoader.unlock();
	}


	//滑动时候加锁
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch(scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// Going idle loads images for the computed range; touch scrolling and flinging
				// call lock instead.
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


	/**
	 * Skips the refresh when no list was given.
	 */
	public void updateSelect() {
		//刷新
		if (mRemindList != null) {
			this.notifyDataSetChanged();
		}
	}
}
