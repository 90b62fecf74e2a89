/*
 * Shows a group as a list row with its name and member count, optionally as a selectable entry
 * when groups are being picked. setGroupData binds the data and marks groups whose id is in
 * selected_id as already added, with their checkbox disabled. When showCheck is true the row can
 * be ticked or its members viewed. Viewing members shows a loading dialog and starts an
 * asynchronous request with this view as the HttpEngine.DataListener. onReceivedData then builds a
 * dialog listing the members by member type, or shows a toast when no type has any members.
 */
package com.braveto.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.braveto.HttpEngine;
import com.braveto.R;
import com.braveto.data.GroupData;
import com.braveto.data.MemberData;
import com.braveto.data.MemberListData;
import com.braveto.util.Util;
import com.braveto.util.UtilDialog;

import java.util.ArrayList;

public class GroupItemView extends LinearLayout implements HttpEngine.DataListener {
    private TextView mTV_Name, mTv_Count;
    private TextView mBtn_ViewGroup;
    private CheckBox mCb_Select;
    private TextView mTv_AddStatus; //标记是否已经在选中列表中

    /**
     * Holds the last bound group; the checkbox listener and the view button read this field, so on
     * a reused row they act on the current group rather than the one bound first.
     */
    private GroupData mGroupData;
    LayoutInflater mInflater;
    AlertDialog.Builder mBuilder;
    View mDialogView; 
    private Context mContext;
    public GroupItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupView();
    }
    private void setupView() {
        mTV_Name = (TextView) findViewById(R.id.group_item_name);
        mTv_Count = (TextView) findViewById(R.id.group_item_membercount);
        mCb_Select = (CheckBox) findViewById(R.id.group_item_check);
        mBtn_ViewGroup = (TextView) findViewById(R.id.group_view_btn);
        mTv_AddStatus = (TextView) findViewById(R.id.group_add_status);
        // The inflater is kept for onReceivedData, which inflates the members dialog layout with
        // it.
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    public GroupData getGroupData() {
        return mGroupData;
    }
    /** 设置数据
     * @param groupData
     * @param showCheck ：是否显示复选框
     * @param selected_id ：已经在选中列表中的组id，不可重复选择
     */
    public void setGroupData(GroupData groupData, boolean showCheck ,String [] selected_id) {
        // A null group returns at once and leaves the row showing whatever was bound before.
        if (null == groupData) {
            return;
        }
        mGroupData = groupData;
        mTV_Name.setText(groupData.getName());
        mTv_Count.setText(String.format(mContext.getString(R.string.format_total_group_members), "" + groupData.getMemberCount()));
        
        // This only hides the box; the showCheck branch below makes it visible again, so the two
        // together cover both cases on a reused row.
        if (showCheck == false) {
            mCb_Select.setVisibility(View.GONE);
           }
        
        //处理已经添加在选中列表里的组，不可重复选择
        boolean isAlrldSelect=false;
        // selected_id must be non-null; ids are compared as strings against the group id rendered
        // by concatenation, and an empty array marks nothing as added.
        for(String member_id:selected_id){
            if(member_id.equals(groupData.getId() + "")){ 
                isAlrldSelect=true;
                break;
            }
        }
        if(isAlrldSelect){
            mTv_AddStatus.setVisibility(View.VISIBLE);
        }else{
            mTv_AddStatus.setVisibility(View.GONE);
        }
        mCb_Select.setFocusable(isAlrldSelect);
        // An already-added group gets a disabled checkbox, so it cannot be picked a second time.
        mCb_Select.setEnabled(!isAlrldSelect);
        
        // The view-members button exists only in selection mode, so onReceivedData is reached only
        // from rows bound with showCheck true.
        mBtn_ViewGroup.setVisibility(showCheck ? View.VISIBLE : View.GONE);
        //处理选择群共享时的情形
        if (showCheck) {
            mCb_Select.setVisibility(View.VISIBLE);
            // setChecked runs before the new listener is set; on a reused row the earlier listener
            // fires, but it writes into mGroupData, which already refers to groupData, with the
            // value just read from it.
            if (groupData.isSelected()) {
                mCb_Select.setChecked(true);
                setSelected(true);
            } else {
                mCb_Select.setChecked(false);
                setSelected(false);
            }
            
            mCb_Select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Ticking writes straight into the bound GroupData, so the selection lives in
                    // the data objects and survives row reuse.
                    mGroupData.setSelected(isChecked);
                }
            });
            
            mBtn_ViewGroup.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    UtilDialog.showDialogLoading(mContext, mContext.getString(R.string.tip_is_preparing_for_data), null);
                    // The response comes back through onReceivedData and is handled by its case
                    // 69.
                    HttpEngine.getInstance().getGroupMembersAsyn(mContext, GroupItemView.this, mGroupData.getId());
                }
            });
        }
    }
    
    @Override
    public void onRequestStart(int apiId) {
    }
    @Override
    public void onRequestEnd(int apiId) {
    }

    @Override
    public void onReceivedData(int apiId, Object result, int errorCode) {
        // An errorCode of 1 shows the network-disconnect dialog and returns before the apiId
        // switch.
        if (errorCode == 1) {
            UtilDialog.showNetDisconnectDialog(mContext);
            return;
        }
        switch (apiId) {
        case 69:
            UtilDialog.dismissLoadingDialog(mContext);
            MemberListData memberListData = (MemberListData) result;
            // Only a code of 200 builds the dialog; any other code ends after the loading dialog
            // is dismissed.
            if (memberListData.getCode() == 200) {
                mDialogView = mInflater.inflate(R.layout.scrolllinearlayout, null);
                LinearLayout mLinearLayout = (LinearLayout) mDialogView.findViewById(R.id.ll);
                mLinearLayout.removeAllViews();
                //先清空，再按成员类型分类添加
                int listCount = 0;
                ArrayList<MemberData> memberList;
                for (int type : MemberListData.memberType) {
                    memberList = memberListData.getMemberList(type);
                    if (memberList != null && memberList.size() > 0) {
                        View myView = mInflater.inflate(R.layout.member_group_item, null);
                        TextView mTV_Name = (TextView) myView.findViewById(R.id.name);
                        mTV_Name.setText(Util.getMemberTypeText(mContext, type));
                        ListView lv = (ListView) myView.findViewById(R.id.list);
                        // The adapter gets false and an empty id array, so the dialog rows have no
                        // checkboxes and nothing is marked as already added.
                        MemberListAdapter memberListAdapter = new MemberListAdapter(mContext, memberList, lv,false,new String[]{});
                        lv.setAdapter(memberListAdapter);
                        //根据内容调整列表高度
                        listCount = lv.getCount();
                        // The list is sized to its content because several lists are stacked in
                        // one LinearLayout inside the dialog view.
                        Util.autoListViewHeight(memberListAdapter, lv, 3);
                        
                        mLinearLayout.addView(myView);
                    }
                }
                // The dialog is shown only when some type produced rows; otherwise a toast says
                // the group is empty.
                if (listCount > 0) {
                    mBuilder = new AlertDialog.Builder(mContext).setTitle(mGroupData.getName()).setView(mDialogView).setPositiveButton(R.string.ok, null);
                    mBuilder.create().show();
                } else {
                    Toast.makeText(mContext, R.string.tip_group_empty, Toast.LENGTH_SHORT).show();
                }
            } 
            break;
        default:
            break;
        }
    }
}
