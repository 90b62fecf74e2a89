/*
 * Drives a five-page ViewPager for a file-storage screen: an updates feed, a browsable file list,
 * favourites, a contacts-and-groups tab host and a recycle bin. The constructor inflates every
 * page view up front, and instantiateItem attaches each adapter, wires its list listeners and
 * starts that page's first HttpEngine request. Every request names this object as its listener, so
 * all results return to onReceivedData, which picks the target page by request id. The file page
 * keeps the most shared state: the requested path and bool (used to drop stale replies), the sort
 * order, the breadcrumb headerList, and the isBack/isEnterFileAction flags that decide how the
 * list is redrawn.
 */
package com.braveto.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.braveto.HttpEngine;
import com.braveto.MemberActivity;
import com.braveto.R;
import com.braveto.StorageActivity;
import com.braveto.data.ContactAndGroupListData;
import com.braveto.data.ContactData;
import com.braveto.data.FavourateListData;
import com.braveto.data.FileData;
import com.braveto.data.FileListData;
import com.braveto.data.GroupData;
import com.braveto.data.RecycleListData;
import com.braveto.data.UpdateListData;
import com.braveto.data.UserInfoData;
import com.braveto.util.DebugFlag;
import com.braveto.util.Util;
import com.braveto.util.UtilDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;

public class FilePagerAdapter extends PagerAdapter implements HttpEngine.DataListener{
	public final String LOG_TAG = "FilePagerAdapter";
	
	/**
	 * These two message codes are not read anywhere in this class.
	 */
	private static final int MSG_ADD_MORE_VIEW = 1;
	private static final int MSG_DEL_ALL_VIEW = 2;
	
	private Context mContext;
	/**
	 * Holds one pre-inflated view per pager page, indexed by page position (0 updates, 1 files, 2
	 * favourites, 3 contacts, 4 recycle); instantiateItem and onReceivedData both look views up by
	 * these indexes.
	 */
	private ArrayList<View> mViewList = new ArrayList<View>();
	/**
	 * Parallel to mViewList by page index: slot 0 is a null placeholder, 1 a FileListAdapter, 2
	 * favourites, 3 contacts, 4 recycle. Callers cast by index, so each slot must keep its type.
	 */
	private ArrayList<BaseAdapter> mAdapterList = new ArrayList<BaseAdapter>();
	private LayoutInflater mInflater;
	private String[] mTitleList;
	private TextView mTv_Title;
	private boolean isFileLoaded;
	private boolean isFavourateLoaded;
	private boolean isContactAndGroupLoaded;
	private boolean isReyCycleLoaded;
	
	/**
	 * Breadcrumb of the file page: the mount entry first, then one entry per folder of the current
	 * path. onReceivedData rebuilds it from the reply's parent path, and back() pops its last
	 * entry.
	 */
	private ArrayList<FileData> headerList = new ArrayList<FileData>();
	private String mFullpath;
	/**
	 * Sort order sent with every file-list request; a call with an empty order reuses this value.
	 */
	private String curOrder = "filename asc";
	private int mMountId;
	/**
	 * 0 selects the storage mount and title set, 2 the library ones; the title, progress bar and
	 * open-file helpers act only when it is 0.
	 */
	private int mDataType;
	/**
	 * Path of the latest file-list request. A reply is applied only when its parent path equals
	 * this value, and null (the org root view) makes every file reply be ignored.
	 */
	private String mCurrentFullPath;
	private String mCurrentPageName = "";
	private UserInfoData mUserInfoData;
	/**
	 * The StorageActivity singleton, fetched once when this adapter is built and used for
	 * multi-select mode, titles, menus, refresh and the redirect path.
	 */
	private StorageActivity instance=StorageActivity.getStorageInstance();
	/**
	 * Set by back() so that the next file reply reattaches the adapter instead of only notifying
	 * it; cleared once that reply is shown.
	 */
	private boolean isBack;
	private boolean isUpdateLoaded;
	private TabHost mTH_tabview;
	/**
	 * The bool argument of the latest file-list request; it must match the reply's bool, together
	 * with the path, for the reply to be used.
	 */
	private int mBoolean;
	private boolean isOrgFolderRoot;
	/**
	 * Set by initDataFileSyncFrom, and handled and cleared in the same way as isBack.
	 */
	private boolean isEnterFileAction;
	
	
	/**
	 * Inflates all five page views and picks the mount id and title array from dataType. If no
	 * user info is present it shows an error and returns early, leaving mTitleList null so
	 * getCount reports zero pages. A dataType other than 0 or 2 also leaves mTitleList null.
	 */
	public FilePagerAdapter(Context context,int dataType,String fullpath){
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mUserInfoData = HttpEngine.getInstance().getUserInfoData();
		if(mUserInfoData == null){
			UtilDialog.showGetUserInfoError(context);
			return ;
		}
		mViewList.add( mInflater.inflate(R.layout.pull_to_refresh_expandable_list, null) );
		mViewList.add( mInflater.inflate(R.layout.pull_to_refresh_listview, null) );
		mViewList.add( mInflater.inflate(R.layout.pull_to_refresh_listview, null) );
		mViewList.add( mInflater.inflate(R.layout.tab_view, null) );
		mViewList.add( mInflater.inflate(R.layout.pull_to_refresh_listview, null) );
		
		mDataType = dataType;
		if(mDataType == 0){
			mMountId = mUserInfoData.getMountId();
			mTitleList = context.getResources().getStringArray(R.array.storage_tab_items);
		}else if(mDataType == 2){
			mMountId = mUserInfoData.getLibraryId();
			mTitleList = context.getResources().getStringArray(R.array.library_tab_items);
		}
		mFullpath=fullpath;
	}
	

	
	
	
	public boolean isFileLoaded() {
		return isFileLoaded;
	}
	public void setFileLoaded(boolean isFileLoaded) {
		this.isFileLoaded = isFileLoaded;
	}
	
	public boolean isFavourateLoaded() {
		return isFavourateLoaded;
	}
	public void setFavourateLoaded(boolean isFavourateLoaded) {
		this.isFavourateLoaded = isFavourateLoaded;
	}

	public boolean isContactAndGroupLoaded() {
		return isContactAndGroupLoaded;
	}

	public void setContactAndGroupLoaded(boolean isContactAndGroupLoaded) {
		this.isContactAndGroupLoaded = isContactAndGroupLoaded;
	}

	public boolean isReyCycleLoaded() {
		return isReyCycleLoaded;
	}
	public void setReyCycleLoaded(boolean isReyCycleLoaded) {
		this.isReyCycleLoaded = isReyCycleLoaded;
	}

	/**
	 * Valid only after page 3 has been instantiated, because that is where mTH_tabview is
	 * assigned.
	 */
	public int getCurrentTab(){
		return mTH_tabview.getCurrentTab();
	}
	public TextView getTitleTv(){
		return mTv_Title;
	}

	
	/**
	 * Callers pass 1, the file page, which is the only slot holding a FileListAdapter. The null
	 * check never fails, because the list is created when the field is declared.
	 */
	public PopupWindow getPopUpWindow(int id) {
		if(mAdapterList != null) {
			FileListAdapter adapter = (FileListAdapter) mAdapterList.get(id);
			return adapter.getmMenuPop();
		} 
		return null;
	}

	@Override
	public int getCount() {
		// The page count follows the title array, so a failed or unrecognised constructor setup
		// yields an empty pager.
		return mTitleList == null ? 0 : mTitleList.length;
	}
	
	public ArrayList<FileData> getHeaderList() {
		return headerList;
	}
	public String getCurrentFullPath() {
		return mCurrentFullPath;
	}
	/**
	 * This accessor and the two below read fixed slots of mAdapterList, so the matching page must
	 * already have been instantiated or get() is out of range.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<FileData> getAdapterFileList() {
		FileListAdapter adapter = (FileListAdapter) mAdapterList.get(1);
		return adapter != null ? adapter.getList() : null;
	}
	public FileListAdapter getFileListAdapter() {
		FileListAdapter adapter = (FileListAdapter) mAdapterList.get(1);
		return adapter == null ? null : adapter;
	}
	public RecycleListAdapter getRecycleListAdapter() {
		RecycleListAdapter adapter = (RecycleListAdapter) mAdapterList.get(4);
		return adapter == null ? null : adapter;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The same view object is reused each time a page is instantiated; destroyItem only
		// detaches it, so its listeners and adapter survive paging.
		View view = mViewList.get(position);
		((ViewPager) container).addView(view, 0);
		
		// A new empty-state image is inflated on every call; each case sets its own picture.
		ImageView emptyImage = (ImageView) mInflater.inflate(R.layout.empty_imageview,null);
		// Fills slot 0 so that later add(position, ...) calls land at their page index.
		// ArrayList.add(index) needs every lower slot filled, so pages must first be instantiated
		// in ascending order.
		if(mAdapterList.size() == 0){
			mAdapterList.add(0, null);
		}
		switch (position) {
		case 0:
			
			PullToRefreshExpandableListView pullToExpandableListView = (PullToRefreshExpandableListView) view.findViewById(R.id.pull_refresh_expandable_list);
			emptyImage.setImageResource(R.drawable.bg_no_update_record);
			pullToExpandableListView.getRefreshableView().setEmptyView(emptyImage);
		
			break;
		case 1:
			PullToRefreshListView pullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.list);
			ListView listView = pullRefreshListView.getRefreshableView();
			
			//Initial EmptyView with LoadView
			View emptyLoadView=mInflater.inflate(R.layout.loading_view,null);
			// The loading view acts as the empty view until the first file reply swaps in the
			// tap-to-refresh empty view.
			listView.setEmptyView(emptyLoadView);
			
			FileListAdapter adapter = null;
			if (mAdapterList.size() > position) {
				adapter = (FileListAdapter) mAdapterList.get(position);
			} else {
				adapter = new FileListAdapter(mContext,null, listView,false,mDataType,0);
				mAdapterList.add(position, adapter);
			}
			// Touching the title scrolls the file list to the top; returning false leaves the
			// touch unconsumed, so other handling still runs.
			mTv_Title = (TextView) view.findViewById(R.id.storage_title);
			mTv_Title.setVisibility(View.VISIBLE);
			mTv_Title.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						((PullToRefreshListView)mViewList.get(1).findViewById(R.id.list)).getRefreshableView().smoothScrollToPosition(0);
					}
					return false;
				}
			});
			
			listView.setAdapter(adapter);
			// Pull-to-refresh here and on the other pages only stamps the time label and runs
			// GetDataTask; the spinner stops later, in onReceivedData's refreshComplete call.
			pullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = mContext.getString(R.string.tip_last_refresh_time)
										+ DateUtils.formatDateTime(mContext,
														System.currentTimeMillis(),
														DateUtils.FORMAT_SHOW_TIME
														| DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					new GetDataTask().execute();
				}
			});
			((Activity)mContext).registerForContextMenu(listView);

			pullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View clickedView, int itemPosition,
						long id) {
					// In multi-select mode a tap toggles the row's selection and updates the
					// selected count; otherwise a header row at position 1 is the back row and any
					// other row opens its file or folder.
					FileItemView tmpFileItemView = (FileItemView) clickedView;
					
					DebugFlag.logUI(LOG_TAG, "onItemClick(): arg2 is: " + itemPosition);
					
					FileData fileData = tmpFileItemView.getFileData();
					
					if(!instance.isMutiMode()){
						if(itemPosition == 1 && fileData.isHeader()) {
							// click go back;
							back(fileData);
							// The back row is hidden right away, before the parent folder's reply
							// arrives.
							tmpFileItemView.setVisibility(View.GONE);
							
						} else {
							// click open file or folder
							openFileLists(fileData);
						}
					}else{
						fileData.setSelected(!fileData.getSelected());
						FileListAdapter fileListAdapter=getFileListAdapter();
						fileListAdapter.notifyDataSetChanged();
						instance.refreshSelectedCount();
					}
					
				}
			});
			
			// Personal accounts (org id 0) load either the path given to the constructor, with a
			// loading dialog, or the mount root after pushing the mount entry onto the breadcrumb.
			// Org accounts instead get a local two-entry list (my files, team files) with no
			// request.
			if(mUserInfoData.getOrgid() == 0){
				if(mFullpath!=null&&mFullpath.length()>0){
					initDataFileSyncFrom(mFullpath, "", 0);
				}
				else{
					FileData data = FileData.createMount(mMountId, mTitleList[position]);
					headerList.add(data);
					initDataFileSync("", "", 0);
				}
			}else{				
				ArrayList<FileData> orgFileList = createOrgRootList();
				
				adapter.setList(orgFileList, 2);
				adapter.notifyDataSetChanged();
			}	
			break;
		case 2:
			PullToRefreshListView favourateRefreshListView = (PullToRefreshListView) view.findViewById(R.id.list);
			ListView favourateListView = favourateRefreshListView.getRefreshableView();
			FavourateListAdapter favourateFileListAdapter = null;
			if (mAdapterList.size() > position) {
				favourateFileListAdapter = (FavourateListAdapter) mAdapterList.get(position);
			} else {
				favourateFileListAdapter = new FavourateListAdapter(mContext, favourateListView,null);
				mAdapterList.add(position, favourateFileListAdapter);
			}

			favourateListView.setAdapter(favourateFileListAdapter);
			favourateRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = mContext.getString(R.string.tip_last_refresh_time)
										+ DateUtils.formatDateTime(mContext,
														System.currentTimeMillis(),
														DateUtils.FORMAT_SHOW_TIME
														| DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					new GetDataTask().execute();
				}
			});
			((Activity)mContext).registerForContextMenu(favourateListView);

			favourateRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View clickedView, int itemPosition,
						long id) {
					// Tapping a favourite opens the same context menu as a long press, because the
					// list is registered for context menus just above.
					clickedView.performLongClick();
				}
			});
			emptyImage.setImageResource(R.drawable.bg_no_favorites);
			favourateRefreshListView.setEmptyView(emptyImage);
			break;
		case 3:
			// Page 3 holds a TabHost with a contacts tab and a groups tab, each filled with its
			// own pull-to-refresh list.
			mTH_tabview = (TabHost) view.findViewById(android.R.id.tabhost);
			mTH_tabview.setup();
			
			 View tabview_tittle_ct = mInflater.inflate(R.layout.tab_layout, null);
		     View tabview_tittle_tm = mInflater.inflate(R.layout.tab_layout, null);
		     
		     String[] contact_title = mContext.getResources().getStringArray(R.array.contact_select_items);
		     ((TextView)tabview_tittle_ct.findViewById(R.id.text)).setText(contact_title[0]);
		     ((TextView)tabview_tittle_tm.findViewById(R.id.text)).setText(contact_title[1]);
		     
		     TabWidget mTabWidget = mTH_tabview.getTabWidget();
		     mTH_tabview.addTab(mTH_tabview.newTabSpec("contact_tab").setContent(R.id.first_tab).setIndicator(tabview_tittle_ct));
		     mTH_tabview.addTab(mTH_tabview.newTabSpec("member_tab").setContent(R.id.second_tab).setIndicator(tabview_tittle_tm));
		     
			LinearLayout contact_ll = (LinearLayout)mTH_tabview.findViewById(R.id.first_tab);
			LinearLayout member_ll = (LinearLayout)mTH_tabview.findViewById(R.id.second_tab);
			
			mInflater.inflate(R.layout.pull_to_refresh_listview, contact_ll);
			mInflater.inflate(R.layout.pull_to_refresh_listview, member_ll);

			PullToRefreshListView contacgtPullRefreshListView = (PullToRefreshListView)contact_ll.findViewById(R.id.list);
			ListView contactListView = contacgtPullRefreshListView.getRefreshableView();
			ContactListAdapter contactListAdapter = null;
			if(mAdapterList.size() > position){
				contactListAdapter = (ContactListAdapter) mAdapterList.get(position);
			}else{
				// Only the contact adapter is kept in mAdapterList (slot 3); the group adapter is
				// local and is replaced outright when contact data arrives.
				contactListAdapter = new ContactListAdapter(mContext, null, contactListView, false,new String[0]);
				mAdapterList.add(position,contactListAdapter);
			}

			contactListView.setAdapter(contactListAdapter);
			contacgtPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = mContext.getString(R.string.tip_last_refresh_time)
										+ DateUtils.formatDateTime(mContext,
														System.currentTimeMillis(),
														DateUtils.FORMAT_SHOW_TIME
														| DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					new GetDataTask().execute();
				}
			});
			((Activity)mContext).registerForContextMenu(contactListView);

			
			contacgtPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View clickedView, int itemPosition,
						long id) {
					clickedView.performLongClick();

				}
			});
			emptyImage.setImageResource(R.drawable.bg_no_contact);
			contacgtPullRefreshListView.setEmptyView(emptyImage);
			
			((Activity)mContext).registerForContextMenu(contactListView);
			
			GroupListAdapter groupListAdapter = new GroupListAdapter(mContext, null,false,new String[0]);
			
			PullToRefreshListView memberPullRefreshListView = (PullToRefreshListView) member_ll.findViewById(R.id.list);
			ListView memberListView = memberPullRefreshListView.getRefreshableView();
			memberListView.setAdapter(groupListAdapter);
			
			memberPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = mContext.getString(R.string.tip_last_refresh_time)
										+ DateUtils.formatDateTime(mContext,
														System.currentTimeMillis(),
														DateUtils.FORMAT_SHOW_TIME
														| DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					new GetDataTask().execute();
				}
			});

			memberPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View clickedView, int itemPosition,
						long id) {
					// Tapping a group opens MemberActivity with that group's id and name as
					// extras.
					GroupItemView tmpGroupItemView = (GroupItemView) clickedView;
					GroupData tmpGroupData = tmpGroupItemView.getGroupData();
					
					Intent tmpIntent = new Intent(mContext, MemberActivity.class);
					tmpIntent.putExtra("group_id", tmpGroupData.getId());
					tmpIntent.putExtra("group_name", tmpGroupData.getName());
					mContext.startActivity(tmpIntent);
				}
			});
			
			initDataContactAndGroup("");
			
			// if current is personal, hide org
			if(mUserInfoData.getOrgid() == 0)
				mTabWidget.setVisibility(View.GONE);  
		    
			break;
			
		case 4:
			PullToRefreshListView reycyclePullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.list);
			ListView reycycleListView = reycyclePullRefreshListView.getRefreshableView();
			RecycleListAdapter reycycleFileListAdapter = null;
			if (mAdapterList.size() > position) {
				reycycleFileListAdapter = (RecycleListAdapter) mAdapterList.get(position);
			} else {
				reycycleFileListAdapter = new RecycleListAdapter(mContext, reycycleListView,null);
				mAdapterList.add(position, reycycleFileListAdapter);
			}

			reycycleListView.setAdapter(reycycleFileListAdapter);
			reycyclePullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = mContext.getString(R.string.tip_last_refresh_time)
										+ DateUtils.formatDateTime(mContext,
														System.currentTimeMillis(),
														DateUtils.FORMAT_SHOW_TIME
														| DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					new GetDataTask().execute();
				}
			});
			((Activity)mContext).registerForContextMenu(reycycleListView);

			reycyclePullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View clickedView, int itemPosition,
						long id) {
					// Any tap on a recycle-bin row starts multi-select mode if it is off, then
					// toggles that row's selection.
					RecycleItemView tmpFileItemView = (RecycleItemView) clickedView;
					FileData fileData = tmpFileItemView.getFileData();
					
					if(!instance.isMutiMode()){
						instance.starMutiActionMode();
					}
					fileData.setSelected(!fileData.getSelected());
					RecycleListAdapter recycleListAdapter=getRecycleListAdapter();
					recycleListAdapter.notifyDataSetChanged();					
					instance.refreshSelectedCount();
					
				}
			});


			emptyImage.setImageResource(R.drawable.bg_no_recycle_file);
			reycyclePullRefreshListView.setEmptyView(emptyImage);
			
			break;
			
		default:
			break;
		}
		return view;
	}
	
	/**
	 * Does no background work; onPostExecute runs on the UI thread and asks StorageActivity to
	 * refresh, which is how every pull gesture turns into a reload.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... params) {
			// No background work; the refresh is triggered on completion.
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			instance.refresh();
			super.onPostExecute(result);
		}
	}
	public void  refreshComplete(PullToRefreshListView pullRefreshListView){
		if(pullRefreshListView!=null)
			pullRefreshListView.onRefreshComplete();
	}

	public void initDataLastUpdateSync(){
		HttpEngine.getInstance().getLastUpdateAysn( 0L, 0L,"-1",0, this);
	}
	
	public void initDataRecycle(){
		// Asks for up to 500 recycle entries from offset 0 on the user's own mount id, not
		// mMountId.
		HttpEngine.getInstance().getRecycleDataListAysn(mContext, mUserInfoData.getMountId(), "", 0, 500, "", this);
	}
	
	/**
	 * Records the path and bool that onReceivedData compares each reply against, then requests up
	 * to 500 entries. For example, initDataFileSync("a/b", "", 2) keeps curOrder as "filename asc"
	 * and accepts only a reply whose parent path is "a/b" and bool is 2.
	 */
	public void initDataFileSync(String fullpath,String order,int bool){
		mCurrentFullPath=fullpath;
		mBoolean = bool;
		if(order.length()>0)
			curOrder = order;
		
		HttpEngine.getInstance().getFileListAsync(mMountId, fullpath, 0, false, 0, 500, curOrder,bool, mContext, this);
	}
	
	/**
	 * Same request as initDataFileSync, but it shows a loading dialog and sets isEnterFileAction
	 * so the reply reattaches the adapter. The dialog is closed at the end of onReceivedData.
	 */
	public void initDataFileSyncFrom(String fullpath,String order,int bool){
		isEnterFileAction=true;
		mCurrentFullPath=fullpath;
		mBoolean = bool;
		
		UtilDialog.showDialogLoading(mContext, mContext.getString(R.string.tip_is_preparing_for_data), null);
		if(order.length()>0)
			curOrder = order;
		
		HttpEngine.getInstance().getFileListAsync(mMountId, fullpath, 0, false, 0, 500, curOrder,bool, mContext, this);
	}
	
	/**
	 * With no current path (org root view, or before any load) there is no request to repeat, so
	 * it only stops the file list's pull spinner.
	 */
	public void refreshDataFileSync(){
		if(mCurrentFullPath != null){
			HttpEngine.getInstance().refresh(mContext,this);
		} else if(mViewList != null){
			PullToRefreshListView pullRefreshListView = (PullToRefreshListView) mViewList.get(1).findViewById(R.id.list);
			refreshComplete(pullRefreshListView);
		}
	}
	
	public void sortDataFileSync(String order) {
		curOrder = order;
		HttpEngine.getInstance().sort(order,mContext, this);
	}
	
	public void moreDataFileSync() {
		HttpEngine.getInstance().more(mContext,false,this);
	}
	
	/**
	 * Slot 1 must exist; slot 2 is read only when the list has more than two entries.
	 */
	public void updateDataFileLocal() {
		FileListAdapter adapter = (FileListAdapter) mAdapterList.get(1);
		if(adapter != null) {
			adapter.updateLocal();
			mAdapterList.set(1, adapter);
		}
		FavourateListAdapter favAdapter = mAdapterList.size() > 2 ? (FavourateListAdapter) mAdapterList.get(2) : null;
		if(favAdapter != null) {
			favAdapter.updateLocal();
			mAdapterList.set(2, favAdapter);
		}
	}
	
	/**
	 * Returns true when it handled the key: it goes back through the last breadcrumb entry if that
	 * entry is a header. For an org user whose breadcrumb holds one entry, it builds a
	 * special-type-1 entry so that back() shows the org root list.
	 */
	public boolean onBackKeyEvent() {
		if (headerList != null && !headerList.isEmpty()) {
			FileData fileData = headerList.get(headerList.size() - 1);
			if(fileData.isHeader()) {
				back(fileData);
				return true;
			} else if(mUserInfoData.getOrgid() != 0 && headerList.size() == 1) {
				FileData data = new FileData();
				data.setSpecialFileType(1);
				back(data);
				return true;
			}
		} 
		return false;
	}

	private void back(FileData fileData) {
		// Special type 0 is a real folder entry: the title comes from the up path's name, or from
		// the org share value when the entry sits at a root. Any other type returns to the
		// two-entry org root.
		if(fileData.getSpecialFileType() == 0) {
			UtilDialog.showDialogLoading(mContext, mContext.getString(R.string.tip_is_preparing_for_data), null);
			if(fileData.getUpFullpath().length() > 0) {
				mCurrentPageName=Util.getPathName(fileData.getUpFullpath());
			} else {
				switch(fileData.getOrgShare()) {
				case -1:
					mCurrentPageName = mContext.getString(R.string.root_path);
			        break;
				case 0:
					mCurrentPageName = mContext.getString(R.string.title_special_file_myfile);
					break;
				case 1:
					mCurrentPageName = mContext.getString(R.string.title_special_file_teamfile);
					break;
				default:
					break;
				}
			}
			
			if(!headerList.isEmpty())
				headerList.remove(headerList.size()-1);
			// The folder being left becomes the redirect path, so the parent's reply scrolls to it
			// and highlights it.
			instance.setRedirectFilePath(fileData.getFullpath());
			isBack= true;
			// org share 0 lists my files (2), any other share lists team files (3)
			if(fileData.getOrgShare() != -1)
				initDataFileSync(fileData.getUpFullpath(), curOrder,fileData.getOrgShare() == 0 ? 2 : 3);
			else
				initDataFileSync(fileData.getUpFullpath(), curOrder, 0); 
		} else {
			createOrgRootView();
			// Assumes the breadcrumb is not empty; onBackKeyEvent reaches this only when it holds
			// exactly one entry.
			headerList.remove(0);
		}
	}
	
	public void backToRoot() {
		// For personal accounts the breadcrumb is cleared after the root request is sent; the
		// reply rebuilds it from the empty path, leaving only the mount entry.
		if(mUserInfoData.getOrgid() == 0) {
			initDataFileSync("","",0);
			mCurrentPageName = mContext.getString(R.string.root_path);
		} else {
			createOrgRootView();
		}
			
		if(headerList != null && headerList.size() > 0)
			headerList.clear();
	}
	
	private void setTitle(String title) {
		if(mDataType == 0)
			StorageActivity.getStorageInstance().setStorageTitle(title.replace("/", ""));
	}
	
	private void hidePopMenu() {
		if(getPopUpWindow(1) != null && getPopUpWindow(1).isShowing())
			getPopUpWindow(1).dismiss();
	}
	
	private void hideProgressBar() {
		if(mDataType == 0)
			StorageActivity.getStorageInstance().hideProgressBar();
	}
	
	private void showProgressBar() {
		if(mDataType == 0)
			StorageActivity.getStorageInstance().showProgressBar();
	}
	
	private void openFile(FileData fileData) {
		if(mDataType == 0)
			StorageActivity.getStorageInstance().openFile(fileData);
	}

	public void  openFileLists(FileData fileData){
		// Folders open by special type: 1 is the my-files root (bool 2), 2 is the team-files root
		// (bool 3), and any other folder loads its full path with bool 0. Non-folders go to
		// StorageActivity, and only for data type 0.
		if (fileData.getDir() == 1) {
			if(fileData.getSpecialFileType() == 1)
				initDataFileSync("", "", 2);
			else if(fileData.getSpecialFileType() == 2)
				initDataFileSync("", "",3);
			else
				initDataFileSyncFrom(fileData.getFullpath(), "", 0);
		} else {
			openFile(fileData);
		}
	}

	public void initDataFavourateSync(){
		HttpEngine.getInstance().getFavoritesAsyn(mMountId, mContext,this);
	}
	
	public void initDataContactAndGroup(String selected_classID){
		HttpEngine.getInstance().getContactAndGroupsAysn(mContext,this,selected_classID);
	}
	
	public void searchDataSync(String searchFileName){
		HttpEngine.getInstance().searchAsync(mMountId, searchFileName, 1, 0, this);
	}
	
	/**
	 * 过滤文件动态与操作人的时候调用
	 * @param memberId
	 * @param actSort
	 */
	public void filterDataSync(int memberId,String actSort){
		HttpEngine.getInstance().filterActAndMember(actSort, memberId, this);
	}
	
	public void filterDateSync(long uptime){
		HttpEngine.getInstance().filterDate(uptime, this);
	}

	
	@Override
	public void onReceivedData(int requestId, Object object, int resultCode) {
		
		PullToRefreshListView pullRefreshListView = null;
		
		// Result code 1 only shows the disconnect dialog; every branch is skipped, but the loading
		// dialog is still dismissed below.
		if(resultCode==1){
			UtilDialog.showNetDisconnectDialog(mContext);
		}else{
			// Ids 10 and 37 carry a FileListData. The loaded flag is set even when the payload is
			// null or reports an error.
			if (requestId == 10 || requestId == 37) {
				setFileLoaded(true);
				if(object != null){
					FileListData data = (FileListData) object;
					if (data.getCode() == 200) {
						// Drops replies for a path or bool other than the latest request, so a
						// slow reply for a folder the user already left cannot overwrite the list.
						if(getCurrentFullPath() != null && 
								getCurrentFullPath().equals(data.getParentPath()) && mBoolean== data.getBool()) {
							if(mUserInfoData.getOrgid() != 0) {
								instance.setRootMenuVisiable(true);
								getFileListAdapter().setPopMoreBtnShow(true);
							}
							
							// A reply marked local is not shown: the file page reloads the path
							// part of the parent with its slashes removed, and a notice dialog
							// whose OK button only closes it is shown.
							if(data.getLocal() == 1) {
								
								String fullpath = Util.getPathPart(data.getParentPath()).replace("/", "");
								HttpEngine.getInstance().setFilePath(fullpath);
								initDataFileSyncFrom(fullpath, "", 0);
								AlertDialog dia = new AlertDialog.Builder(mContext).setTitle(
										R.string.tip)
										.setMessage(R.string.tip_this_is_local_file).setPositiveButton(R.string.ok, 
											new DialogInterface.OnClickListener() {
														
														@Override
														public void onClick(DialogInterface dialog,
																int which) {
														}
													}).create();
										
										dia.show();
							} else {
								FileListAdapter adapter = (FileListAdapter) mAdapterList.get(1);

								if (adapter != null) {
									// clear all header list and add root header
									headerList.clear();
									
									FileData mountData = FileData.createMount(mMountId, mTitleList[1]);
									// add root data
									headerList.add(mountData);
									
									// add one header per segment of the parent path
									if(data.getParentPath().length() > 0){
										String[] headerListString = data.getParentPath().split("/");
										if(headerListString.length > 0){
											String upPath = "";
											for (int i = 0; i < headerListString.length; i++) {
												FileData headeFileData = new FileData();
												headeFileData.setDir(1);
												headeFileData.setMountId(mMountId);
												headeFileData.setOrgShare(headerListString.length == 1 ? data.getOrgShare() : -1);
												headeFileData.setFilename(headerListString[i]);
												headeFileData.setUpFullpath(upPath.length()>0 ? upPath.substring(0,upPath.length()-1) : upPath); 
												headeFileData.setFullpath(upPath+headerListString[i]);
												upPath += headerListString[i] +File.separator;
												headerList.add(headeFileData);
											}
										}
										
										mCurrentPageName=headerListString[headerListString.length-1];
										isOrgFolderRoot = false;
									} else {
						
										// At a root, org users see my-files or team-files as the
										// title. The team root also switches StorageActivity to
										// its org-folder menu and hides the adapter's more button.
										if(mUserInfoData.getOrgid() == 0)
											mCurrentPageName = mContext.getString(R.string.root_path);
										else {
											mCurrentPageName = data.getOrgShare() == 0 ? 
													mContext.getString(R.string.title_special_file_myfile) 
													: mContext.getString(R.string.title_special_file_teamfile);
											isOrgFolderRoot = data.getOrgShare() == 1;
											
											if(data.getOrgShare() == 1){
												instance.setOrgFolderActionMenu();
												adapter.setPopMoreBtnShow(false);
											}
										}
									}
									
									// Id 10 shows the folder name as the title, id 37 a fixed
									// searched-files title.
									if(requestId == 10)
										setTitle(getCurrentPageName());
									else if(requestId == 37)
										setTitle(mContext.getString(R.string.tip_the_file_searched));
									
									View view =mViewList.get(1);
									pullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.list);
									
									// An identical reply leaves the list untouched.
									if (!data.equals(adapter.getListData())) {
										hidePopMenu();
										
										// Start 0 is a fresh first page and replaces the list; any
										// other start appends a further page to the existing rows.
										if (data.getStart() == 0) {
											
											adapter.setList(data.getFileList(), data.getCount());
											
											// A breadcrumb deeper than the mount entry adds its
											// last entry as the back row. At an org root a
											// synthetic special-type-1 row is added instead, and
											// tapping it returns to the two-entry org list.
											if (requestId == 10 && !headerList.isEmpty() && headerList.size() > 1) {
												adapter.addHeader(headerList.get(headerList.size() - 1));
											} else if(requestId == 10 && mUserInfoData.getOrgid() != 0) {
												FileData root = new FileData();
												root.setSpecialFileType(1);
												adapter.addHeader(root);
											}

											// A plain reload only notifies the adapter. After
											// entering or leaving a folder the adapter is attached
											// again, which resets the list to its start, and both
											// flags are cleared.
											if((isEnterFileAction == false) && (isBack == false)) {
												adapter.notifyDataSetChanged();
											} else {
												pullRefreshListView.setAdapter(adapter);
												
												isEnterFileAction = false;
												isBack = false;
											}
											
											adapter.resetSynImageLoader();
											
										}else{
											// the rebuilt breadcrumb stays the back row, as onBackKeyEvent expects
											if (requestId == 10 && headerList.size() > 1)
												headerList.get(headerList.size() - 1).setHeader(true);
											adapter.addList(data.getFileList(),data.getStart(),data.getCount());
											adapter.notifyDataSetChanged();
										}
									} 
									// Looks for the redirect target in this reply's rows only; if
									// found, it selects and highlights the row and clears the
									// redirect. If not found, the redirect stays set for later
									// replies.
									if(!TextUtils.isEmpty(instance.getRedirectFilePath())){
										for(int i=0;i<data.getFileList().size();i++){
											FileData fileData = (FileData) data.getFileList().get(i);
											if(fileData.getFullpath().equals(instance.getRedirectFilePath())){
												instance.setRedirectFilePath("");
												pullRefreshListView.getRefreshableView().setSelection(i);
												adapter.setHighlightItemString(fileData.getFullpath());
												break;
											}
										}
									}
									mAdapterList.set(1, adapter);
									
									// 主页面失效时点击刷新
									View emptyView = view.findViewById(R.id.empty_view);
									emptyView.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											instance.refresh();
										}
									});	
									pullRefreshListView.setEmptyView(emptyView);
								}
							}
						}
						
					} else {
						UtilDialog.showError(mContext,data.getErrorMsg());
					}
				}else{
					UtilDialog.showNoTitleNoBtnDialog(mContext, mContext.getString(R.string.tip_connect_server_failed));
				}
			} else if (requestId == 59) {
				setUpdateLoaded(true);
				if(object != null){
					UpdateListData data = (UpdateListData) object;
					
					if (data.getCode() == 200) {
						View view = mViewList.get(0);
						((TextView)view.findViewById(R.id.update_time_tv)).setText(Util.formateTime(data.getStartTime() * 1000L, "yyyy/MM/dd"));
						PullToRefreshExpandableListView pullToExpandableListView =(PullToRefreshExpandableListView) view.findViewById(R.id.pull_refresh_expandable_list);
						// This page's pull listener is attached only when data arrives, not in
						// instantiateItem.
						pullToExpandableListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
							@Override
							public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
								String label = mContext.getString(R.string.tip_last_refresh_time)
													+ DateUtils.formatDateTime(mContext,
																	System.currentTimeMillis(),
																	DateUtils.FORMAT_SHOW_TIME
																	| DateUtils.FORMAT_SHOW_DATE
																	| DateUtils.FORMAT_ABBREV_ALL);
								refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
								new GetDataTask().execute();
							}
						});
						pullToExpandableListView.onRefreshComplete();
						
						// A new expandable adapter is built for every reply rather than updating
						// an existing one.
						UpdateExpandAdapter adapter = new UpdateExpandAdapter(mContext, data.getListDataArray(),pullToExpandableListView.getRefreshableView());
						ExpandableListView exListView = pullToExpandableListView.getRefreshableView();
						exListView.setAdapter(adapter);
						((Activity)mContext).registerForContextMenu(exListView);
						
						// Returning true consumes group clicks, so groups cannot be collapsed by
						// tapping.
						exListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

							@Override
							public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
								
								return true;
							}
						});
						exListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
								
								@Override
								public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
										int childPosition, long id) {
									// A child tap opens the context menu registered above;
									// returning false leaves the click unconsumed.
									v.performLongClick();
									return false;
								}
							});
						
						// The count is taken once before the loop, and each group up to it is
						// expanded so every entry shows at once.
						for(int i=0, count= exListView.getCount(); i<count; i++) {
							exListView.expandGroup(i);
						}
					} else {
						UtilDialog.showError(mContext, data.getErrorMsg());
					}
				}else{
					UtilDialog.showNoTitleNoBtnDialog(mContext, mContext.getString(R.string.tip_connect_server_failed));
				}
			} else if (requestId == 42) {
				setFavourateLoaded(true);
				if(object != null){
					FavourateListData data = (FavourateListData) object;
					if (data.getCode() == 200) {
						ArrayList<FileData> fileList=data.getFileList();
						FavourateListAdapter favouriteAdapter=(FavourateListAdapter) mAdapterList.get(2);
						if(favouriteAdapter != null && !data.equals(favouriteAdapter.getListData())){
							favouriteAdapter.setList(fileList);
							favouriteAdapter.notifyDataSetChanged();
							mAdapterList.set(2, favouriteAdapter);
						}
						// Sets the list whose spinner the shared refreshComplete call at the end
						// stops.
						pullRefreshListView= (PullToRefreshListView) mViewList.get(2).findViewById(R.id.list);
					}
				}
				
			} else if (requestId == 67) {
				setContactAndGroupLoaded(true);
				if(object != null){
					ContactAndGroupListData data = (ContactAndGroupListData) object;
					if (data.getCode() == 200) {
						ArrayList<ContactData> contactList = data.getContactList();
						ContactListAdapter contactListAdapter = (ContactListAdapter) mAdapterList.get(3);
						if(contactListAdapter != null){
							contactListAdapter.setList(contactList);
							contactListAdapter.notifyDataSetChanged();
							mAdapterList.set(3, contactListAdapter);
						}
						View view = mViewList.get(3);
						LinearLayout contact_ll = (LinearLayout)view.findViewById(R.id.first_tab);
						pullRefreshListView= (PullToRefreshListView) contact_ll.findViewById(R.id.list);
						
					    if (mUserInfoData.getOrgid() != 0) {
							ArrayList<GroupData> groupList = data.getGroupList();
							GroupListAdapter groupListAdapter = new GroupListAdapter(mContext, groupList,false,new String[0]);
							groupListAdapter.notifyDataSetChanged();
							LinearLayout member_ll = (LinearLayout)view.findViewById(R.id.second_tab);
							PullToRefreshListView memberPullRefreshListView = (PullToRefreshListView) member_ll.findViewById(R.id.list);
							ListView memberListView = memberPullRefreshListView.getRefreshableView();
							memberListView.setAdapter(groupListAdapter);
							
							refreshComplete(memberPullRefreshListView);
						}
					} else {
						UtilDialog.showError(mContext, data.getErrorMsg());
					}
				}else{
					UtilDialog.showNoTitleNoBtnDialog(mContext, mContext.getString(R.string.tip_connect_server_failed));
				}
			} else if (requestId == 60) {
				setReyCycleLoaded(true);
				if(object != null){
					RecycleListData data = (RecycleListData) object;
				
					if (data.getCode() == 200) {
						ArrayList<FileData> fileList=data.getFileList();
						RecycleListAdapter reycycleAdapter=(RecycleListAdapter) mAdapterList.get(4);
						if(reycycleAdapter != null && !data.equals(reycycleAdapter.getListData())){
							reycycleAdapter.setList(fileList);
							reycycleAdapter.notifyDataSetChanged();
							mAdapterList.set(4, reycycleAdapter);
						}
						pullRefreshListView= (PullToRefreshListView) mViewList.get(4).findViewById(R.id.list);
					}
				}
			}
		}
		// Runs for every reply, including failures, so any loading dialog opened by
		// initDataFileSyncFrom or back() is closed. The pull spinner stops only if a branch above
		// picked a list.
		UtilDialog.dismissLoadingDialog(mContext);
		refreshComplete(pullRefreshListView);
	}

	@Override
	public void onRequestStart(int requestId) {
		// Loading sliding progress bar
		showProgressBar();
	}

	@Override
	public void onRequestEnd(int requestId) {
		// Unloading sliding progress bar
		hideProgressBar();
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}
	
	public String  getTitle(int postion){
		return mTitleList[postion];
		
	}

	/**
	 * An empty page name is replaced by the root title and stored, so later calls return it
	 * directly.
	 */
	public String getCurrentPageName(){
		//Root path
		if(mCurrentPageName.equals(""))
			mCurrentPageName=mContext.getString(R.string.root_path);
		return mCurrentPageName;
	}

	public boolean isUpdateLoaded() {
		return isUpdateLoaded;
	}

	public void setUpdateLoaded(boolean isUpdateLoaded) {
		this.isUpdateLoaded = isUpdateLoaded;
	}

	/**
	 * Shows the org root list with a new file adapter. Setting mCurrentFullPath to null makes
	 * refreshDataFileSync only stop the spinner, and makes onReceivedData ignore any file reply
	 * still in flight.
	 */
	private void createOrgRootView() {		
		PullToRefreshListView pullRefreshListView = (PullToRefreshListView) mViewList.get(1).findViewById(R.id.list);
		FileListAdapter adapter = new FileListAdapter(mContext, null, pullRefreshListView.getRefreshableView(), false, mDataType,0);
		
		pullRefreshListView.setAdapter(adapter);
		
		final ArrayList<FileData> orgFileList = createOrgRootList();
		
		adapter.setList(orgFileList, 2);
		adapter.notifyDataSetChanged();
		mAdapterList.set(1, adapter);
		
		mCurrentFullPath = null;
		mCurrentPageName=mContext.getString(R.string.root_path);
		instance.setStorageTitle(mCurrentPageName);
		instance.setRootMenuVisiable(false);
	}
	
	
	/**
	 * Builds two folder entries: special type 1 for my files and 2 for team files. openFileLists
	 * maps these to bool 2 and 3.
	 */
	private ArrayList<FileData> createOrgRootList() {
		final ArrayList<FileData> orgFileList = new ArrayList<FileData>();
		FileData fileData = new FileData();
		fileData.setDir(1);
		fileData.setSpecialFileType(1);
		fileData.setFilename(mContext.getString(R.string.title_special_file_myfile));
		orgFileList.add(fileData);
		
		FileData teamData = new FileData();
		teamData.setDir(1);
		teamData.setSpecialFileType(2);
		teamData.setFilename(mContext.getString(R.string.title_special_file_teamfile));
		orgFileList.add(teamData);
		
		return orgFileList;
	}



	public boolean isOrgFolderRoot() {
		return isOrgFolderRoot;
	}
	
}
