/*
 * One row layout that shows either a share group or a contact. setGroupData fills in the group
 * name, a formatted member count and a group icon. setContactData fills in the photo, the name
 * with a fallback, and an origin line. Contact photos come from the SyncImageLoader cache, or else
 * load asynchronously unless data saving is on over a non-Wi-Fi connection. Neither setter clears
 * the other item field, so after reuse both getters can return non-null.
 */
package com.braveto.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braveto.Config;
import com.braveto.R;
import com.braveto.data.ContactData;
import com.braveto.data.GroupData;
import com.braveto.util.SyncImageLoader;
import com.braveto.util.Util;

public class ShareMemberItemView extends LinearLayout {

    private Context mContext;

    private ImageView mIv_ItemPic;

    private TextView mTv_name;

    private TextView mTv_email;

    private ContactData mContactData;

    private GroupData mGroupData;

    public ShareMemberItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setUpView();
    }

    private void setUpView() {
        mIv_ItemPic = (ImageView) findViewById(R.id.contact_item_pic);
        mTv_name = (TextView) findViewById(R.id.contact_item_name);
        mTv_email = (TextView) findViewById(R.id.contact_item_description);
    }

    public ContactData getContactData() {
        return mContactData;
    }

    public GroupData getGroupData() {
        return mGroupData;
    }

    public void setGroupData(GroupData data) {
        if (data != null) {
            mGroupData = data;
            mTv_name.setText(data.getGroupName());
            // The member count is turned into a string and inserted into the group-member format
            // resource.
            mTv_email.setText(String.format(mContext.getString(R.string.format_total_group_members),
                    data.getGroupCount() + ""));
            mIv_ItemPic.setImageResource(R.drawable.ic_group);
        }
    }

    public void setContactData(ContactData data, final int position, final SyncImageLoader syncImageLoader) {
        if (data != null) {
            mContactData = data;
            Drawable cache = syncImageLoader.loadCacheImage(data.getPhoto());
            if (cache != null) {
                mIv_ItemPic.setImageDrawable(cache);
            } else {
                // The default member icon stays when no load is started or the load returns null.
                mIv_ItemPic.setImageResource(R.drawable.ic_member);
                // The load is skipped only when flow saving is on, a network is available, and it
                // is not Wi-Fi. For example, saving on over mobile data keeps the default icon;
                // saving off always loads.
                if (!Config.getCurrentSaveFlowStatus(mContext) || !Util.isNetworkAvailableEx()
                        || Util.isNetworkWifi(mContext)) {
                    syncImageLoader.loadImage(position, data.getPhoto(), new SyncImageLoader.OnImageLoadListener() {

                        public void onImageLoad(Integer t, Drawable drawable) {
                            // A late result for an item no longer bound to this recycled row is
                            // dropped.
                            if (mContactData != data) {
                                return;
                            }
                            if (drawable == null) {
                                mIv_ItemPic.setImageResource(R.drawable.ic_member);
                            } else {
                                mIv_ItemPic.setImageDrawable(drawable);
                            }
                        }

                        public void onError(Integer t) {
                        }
                    }, 1);
                }
            }
            // An empty name shows the unknown-name string; getName must not return null here.
            if (data.getName().equals("")) {
                mTv_name.setText(getResources().getString(R.string.tip_name_unknow));
            } else {
                mTv_name.setText(data.getName());
            }

            // Origin org id 0 shows the first user-type label. Otherwise a non-empty org name is
            // shown, and an empty one falls back to the second label.
            if (data.getFromOrgId() == 0) {
                mTv_email.setText(getResources().getStringArray(
                        R.array.user_type_items)[0]);
            } else if (!data.getFromOrgName().equals("")) {
                mTv_email.setText(data.getFromOrgName());
            } else {
                mTv_email.setText(getResources().getStringArray(
                        R.array.user_type_items)[1]);
            }
        }
    }
}
