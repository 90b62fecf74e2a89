/*
 * Supplies the pages of a tabbed contact picker: contacts, group members and groups, each a
 * ListView whose adapter is given the already-chosen emails or group ids. The constructor fixes
 * the page set from the user's organization and the orgShare flag, and instantiateItem maps each
 * page to its content. The member page is filled later, when the asynchronous member request calls
 * back into onReceivedData. Built adapters are kept in mAdapterList by slot, and the get*Adapter
 * methods and the item click listeners read them back to toggle selection.
 */
package com.braveto.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.braveto.HttpEngine;
import com.braveto.R;
import com.braveto.data.ContactAndGroupListData;
import com.braveto.data.ContactData;
import com.braveto.data.GroupData;
import com.braveto.data.MemberData;
import com.braveto.data.MemberListData;
import com.braveto.data.UserInfoData;
import com.braveto.util.UtilDialog;
import com.braveto.util.UtilOffline;
import com.viewpagerindicator.TitleProvider;

import java.util.ArrayList;

public class ContactPagerAdapter extends PagerAdapter implements TitleProvider, HttpEngine.DataListener{
	private Context mContext;
	private String[] mMemberEmails;
	private String[] mGroudIds;
	private int mOrgShare;
	private String[] mTitleList;
	/**
	 * Views are inflated once in the constructor and reused each time a page is instantiated.
	 */
	private ArrayList<View> mViewList = new ArrayList<View>();
	/**
	 * Slot layout: with orgShare 1, slot 0 holds members and slot 1 holds groups. Otherwise slot 0
	 * holds contacts, slot 1 members and slot 2 groups.
	 */
	private ArrayList<BaseAdapter> mAdapterList = new ArrayList<BaseAdapter>();
	private LayoutInflater mInflater;
	private UserInfoData userInfoData;
	public ContactPagerAdapter(Context context, int orgShare, String[] memberEmails, String[] groupIds){
		mContext = context;
		
		userInfoData = HttpEngine.getInstance().getUserInfoData();
		
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mOrgShare = orgShare;
		mMemberEmails = memberEmails;
		mGroudIds = groupIds;
		
		// A user with orgid 0 gets a single page. With an organization, orgShare 1 gives two pages
		// and any other value gives three.
		if(userInfoData.getOrgid() == 0){
			View view = mInflater.inflate(R.layout.listview, null);
			mViewList.add(view);
			//初始化标题标签
			mTitleList = context.getResources().getStringArray(R.array.contact_select_items_no_org);
		}else{
			if(orgShare == 1){
				View view1 = mInflater.inflate(R.layout.listview, null);
				mViewList.add(view1);
				View view4 = mInflater.inflate(R.layout.listview, null);
				mViewList.add(view4);
				//初始化标题标签
				mTitleList = context.getResources().getStringArray(R.array.contact_select_items_for_org_file);
			}else{
				View view2 = mInflater.inflate(R.layout.listview, null);
				mViewList.add(view2);
				View view3 = mInflater.inflate(R.layout.listview, null);
				mViewList.add(view3);
				View view5 = mInflater.inflate(R.layout.listview, null);
				mViewList.add(view5);
				//初始化标题标签
				mTitleList = context.getResources().getStringArray(R.array.contact_select_items);
				
			}
		}
		
	}

	@Override
	public Object instantiateItem(View container, int position) {
		ContactAndGroupListData listData = UtilOffline.getContactAndGroupData();
		
		View view = mViewList.get(position);
		((ViewPager) container).addView(view, 0);
		// With orgShare 1 the key shifts by one, so page 0 shows members and page 1 shows groups;
		// for example, position 1 becomes case 2. Without an organization only position 0 exists,
		// and it lands in case 0.
		switch((mOrgShare == 1) ? position+1 : position ){
		case 0:
			ListView listView = (ListView) view;
			ContactListAdapter contactAdapter = new ContactListAdapter(mContext, listData.getContactList(), listView, true, mMemberEmails);
			putAdapter(position, contactAdapter);
			listView.setAdapter(contactAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					ContactItemView itemView = (ContactItemView) view;
					ContactData contactData = itemView.getmContactData();
					// Finds the list element equal to the row's data and flips its flag, then
					// updateSelect refreshes the rows.
					int index = getContactAdapter().getList().indexOf(contactData);
					ContactData source = getContactAdapter().getList().get(index);
					source.setSelected(!contactData.isSelected());
					getContactAdapter().updateSelect();
				}
			});
			//设置empty view
			ImageView favourateEmply = (ImageView)mInflater.inflate(R.layout.empty_imageview, null);
			favourateEmply .setImageResource(R.drawable.bg_no_favorites);
			listView.setEmptyView(favourateEmply );
			break;
		case 1:
			// 成员列表在数据返回后再创建适配器
			if(mAdapterList.size() <= ((mOrgShare == 1) ? 0 : position)){
				mAdapterList.add((mOrgShare == 1) ? 0 : position, null);
			}
			// Passes this adapter as the listener, so the reply comes back through onReceivedData.
			HttpEngine.getInstance().getGroupMembersAsyn(mContext, this, 0);
			break;
		case 2:
			ListView listView1 = (ListView)view;
			GroupListAdapter groupAdapter = new GroupListAdapter(mContext, listData.getGroupList(), true, mGroudIds);
			// Groups go into slot 1 under orgShare 1, which matches getGroupListAdapter.
			putAdapter((mOrgShare == 1) ? 1 : position, groupAdapter);
			listView1.setAdapter(groupAdapter);
			listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					GroupItemView itemView = (GroupItemView) view;
					GroupData groupData = itemView.getGroupData();
					int index = getGroupListAdapter().getList().indexOf(groupData);
					GroupData source = getGroupListAdapter().getList().get(index);
					source.setSelected(!groupData.isSelected());
					getGroupListAdapter().notifyDataSetChanged();
				}
			});
			break;
		default:
			break;
		}
		return view;
	}
	public MemberListAdapter getMemberAdapter(){
		MemberListAdapter memberListAdapter = null;
		if(mAdapterList != null){
			// Returns null until at least two slots exist. The null placeholder from case 1 also
			// comes back as null.
			if(mAdapterList.size() > 1){
				memberListAdapter = (MemberListAdapter)mAdapterList.get((mOrgShare == 1) ? 0 : 1);
			}
		}
		return memberListAdapter;
	}
	public ContactListAdapter getContactAdapter(){
		ContactListAdapter contactAdapter = null;
		if(mAdapterList != null){
			// Under orgShare 1 there is no contact page, so this returns null.
			if(mOrgShare != 1){
				contactAdapter = (ContactListAdapter)mAdapterList.get(0);
			}
		}
		return contactAdapter;
	}
	public GroupListAdapter getGroupListAdapter(){
		GroupListAdapter groupListAdapter = null;
		if(mAdapterList != null){
			if(mAdapterList.size() > (mOrgShare == 1 ? 1 : 2)){
				groupListAdapter = (GroupListAdapter)mAdapterList.get((mOrgShare == 1) ? 1 : 2);
			}
		}
		return groupListAdapter;
	}
	
	private void putAdapter(int index, BaseAdapter adapter){
		// Replaces an existing slot or else inserts one. Insertion needs an index no greater than
		// the current size.
		if(index < mAdapterList.size()){
			mAdapterList.set(index, adapter);
		}else{
			mAdapterList.add(index, adapter);
		}
	}
	
	@Override
	public int getCount() {
		// The page count follows the title array chosen in the constructor.
		return (mTitleList == null) ? 0 : mTitleList.length;
	}
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the ViewPager recreate every page on notifyDataSetChanged, which
		// rebuilds the adapters from fresh data.
		return  PagerAdapter.POSITION_NONE;
	}
	@Override
	public String getTitle(int position) {
		return mTitleList[position];
	}

	@Override
	public void onReceivedData(int apiId, Object obj, int error) {
		// An error of 1 shows the network dialog and skips all other handling.
		if(error == 1){
			UtilDialog.showNetDisconnectDialog(mContext);
			return;
		}
		// Only api id 69 is handled and other ids are ignored. A code of 200 builds the member
		// page, any other code shows the server's error message, and a null object shows the
		// connection-failed dialog.
		if (apiId == 69) {
			if (obj != null) {
				MemberListData cacheMemberList = (MemberListData)obj;
				if (cacheMemberList.getCode() == 200) {
					View cacheMemberView = mViewList.get((mOrgShare == 1) ? 0 : 1);
					ArrayList<MemberData> memberDatas = new ArrayList<MemberData>();
					int[] types = MemberListData.memberType;
					// Flattens the per-type member lists into one list, in the order given by
					// MemberListData.memberType.
					for (int type : types) {
						ArrayList<MemberData> groupMemberList = cacheMemberList.getMemberList(type);
						for (MemberData data : groupMemberList) { 
							memberDatas.add(data);
						}
					}
					ListView memberListView = (ListView)cacheMemberView;
					MemberListAdapter memberListAdapter = new MemberListAdapter(mContext, memberDatas, memberListView, true, mMemberEmails);
					memberListView.setAdapter(memberListAdapter);
					memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							MemberItemView itemView = (MemberItemView) view;
							MemberData memberData = itemView.getMemberData();
							int index = getMemberAdapter().getList().indexOf(memberData);
							MemberData source = getMemberAdapter().getList().get(index);
							source.setSelected(!memberData.isSelected());
							getMemberAdapter().updateSelect();
						}
					});
					// This set assumes instantiateItem has already reserved the slot.
					mAdapterList.set((mOrgShare == 1) ? 0 : 1, memberListAdapter);
				}else{
					UtilDialog.showError(mContext, cacheMemberList.getErrorMsg());
				}
			}else{
				UtilDialog.showNoTitleNoBtnDialog(mContext,mContext.getString(R.string.tip_connect_server_failed));
			}
		}
		
	}

	@Override
	public void onRequestStart(int apiId) {
		
	}

	@Override
	public void onRequestEnd(int apiId) {
		
	}
	
}
