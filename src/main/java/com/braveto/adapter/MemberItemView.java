/*
 * Shows one member as a list row with a photo, the name, a description built from two sizes, and
 * an optional checkbox for picking members. The checkbox listener is attached once after inflation
 * and writes into whichever MemberData is bound at the time. Members whose email is in
 * alrd_selected are marked as already added and their checkbox is disabled. The photo comes from
 * the SyncImageLoader cache or is fetched asynchronously, unless save-flow mode is on while a
 * non-Wi-Fi network is in use.
 */
package com.braveto.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braveto.Config;
import com.braveto.R;
import com.braveto.data.MemberData;
import com.braveto.util.SyncImageLoader;
import com.braveto.util.Util;

public class MemberItemView extends LinearLayout {
    private ImageView mImgV_Pic;
    private TextView mTV_Name, mTV_Description;
    private CheckBox mCb_itemSelect;
    private TextView mTv_AddStatus; //标记是否已经在选中列表中

    private MemberData mMemberData;
    
    private Context mContext;
    public MemberItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupView();
    }
    private void setupView() {
        mImgV_Pic = (ImageView) findViewById(R.id.member_item_pic);
        mTV_Name = (TextView) findViewById(R.id.member_item_name);
        mTV_Description = (TextView) findViewById(R.id.member_item_description);
        mCb_itemSelect = (CheckBox) findViewById(R.id.member_item_check);
        mTv_AddStatus = (TextView) findViewById(R.id.member_add_status);
        
        mCb_itemSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The selection is written into the bound MemberData, so it lives in the data and
                // survives row reuse.
                mMemberData.setSelected(isChecked);
            }
        });
    }
    public MemberData getMemberData() {
        return mMemberData;
    }
    /**
     * 如与服务器端的选人功能做统一界面的话，这里需要相应的修改成员状况。比如，pic为空等
     * 
     * @param memberData
     * @param position
     * @param syncImageLoader
     * @param showCheck
     *        ：是否显示复选框
     */
    public void setMemberData(MemberData memberData, final int position, SyncImageLoader syncImageLoader, boolean showCheck ,String [] alrd_selected) {
        if (null == memberData) {
            return;
        }
        mMemberData = memberData;
        
        if (showCheck) {
            mCb_itemSelect.setVisibility(View.VISIBLE);
         } else {
            mCb_itemSelect.setVisibility(View.GONE);
        }
        // mMemberData already points at the new member here, so the listener fired by this call
        // writes back the value just read rather than carrying over the old row's state.
        mCb_itemSelect.setChecked(mMemberData.isSelected());
        //处理不能重复选择同类型的数据
        boolean isAlrldSelect=false;
        // alrd_selected must be non-null; entries are matched against the member's email, and an
        // empty array marks nothing as added.
        for(String member_id:alrd_selected){
            if(member_id.equals(memberData.getMemberEmail())){ 
                isAlrldSelect=true;
                break;
            }
        }
        if(isAlrldSelect){
            mTv_AddStatus.setVisibility(View.VISIBLE);
        }else{
            mTv_AddStatus.setVisibility(View.GONE);
        }
        mCb_itemSelect.setFocusable(isAlrldSelect);
        // An already-added member gets a disabled checkbox, so it cannot be picked again.
        mCb_itemSelect.setEnabled(!isAlrldSelect);
        
        Drawable drawable = syncImageLoader.loadCacheImage(memberData.getMemberPhoto());
        if (drawable != null) {
            mImgV_Pic.setImageDrawable(drawable);
        } else {
            // The placeholder stays until a loaded photo replaces it, and it stays for good when
            // the fetch is skipped.
            mImgV_Pic.setImageResource(R.drawable.ic_member);
            //省流量模式下，如果为2G/3G网络了，不下载图片
            if(Config.getCurrentSaveFlowStatus(mContext)&&Util.isNetworkAvailableEx()&&!Util.isNetworkWifi(mContext)){     
            }else{
                // The fetch is skipped only when save-flow mode is on, a network is available and
                // it is not Wi-Fi; the empty branch above leaves the placeholder in place.
                syncImageLoader.loadImage(position, memberData.getMemberPhoto(), new SyncImageLoader.OnImageLoadListener() {
                    @Override
                    public void onImageLoad(Integer t, Drawable drawable) {
                       // The photo is applied only when the loader reports the position this row
                       // was bound for, so a reused row ignores photos meant for an earlier
                       // position.
                       if(t==position){
                           mImgV_Pic.setImageDrawable(drawable);
                       }
                    }
                    @Override
                    public void onError(Integer t) {
                    }
                }, 1);
            }
        }
        mTV_Name.setText(memberData.getMemberName());
        // The description format gets the member's size and share size, each made readable by
        // Util.formatFileSize.
        mTV_Description.setText(String.format(mContext.getString(R.string.format_member_describe_info), Util.formatFileSize(mContext, memberData.getSize()), Util.formatFileSize(
                mContext, memberData.getShareSize())));
    }
}
