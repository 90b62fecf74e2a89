/*
 * Binds a RelativeShareData item into a row that has one of two looks. A no-data placeholder shows
 * only a grey "no file" message centred in the row, with the icon hidden. A real entry shows the
 * name, rights, time and a folder or extension icon. Rows are reused, so each bind adds or clears
 * the centring rules on the name view and reapplies them through the inner RelativeLayout.
 */
package com.braveto.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braveto.R;
import com.braveto.data.RelativeShareData;
import com.braveto.util.Util;
import com.braveto.util.UtilFile;

public class RelativeShareItemView extends LinearLayout {

    private Context mContext;

    private ImageView mImgV_Pic;

    private TextView mTV_Name;

    private TextView mTV_Right;

    private TextView mTV_Time;

    private RelativeShareData mShareData;

    public RelativeShareItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setupView();
    }

    private void setupView() {
        mImgV_Pic = (ImageView) findViewById(R.id.file_item_pic);
        mTV_Name = (TextView) findViewById(R.id.file_item_name);
        mTV_Right = (TextView) findViewById(R.id.file_item_rights);
        mTV_Time = (TextView) findViewById(R.id.file_item_time);
    }

    public RelativeShareData getFileData() {
        return mShareData;
    }

    /**
     * A null item leaves the row unchanged.
     */
    public void setFileData(RelativeShareData data) {
        if (data != null) {

            mShareData = data;

            if (data.isNoData()) {
                mTV_Name.setText(R.string.tip_no_file);
                mTV_Name.setTextColor(getResources().getColor(R.color.color_c));
                mImgV_Pic.setVisibility(View.GONE);
                // set the middle position of tv_name
                RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams) mTV_Name.getLayoutParams();
                // Three centring rules are added to the name's params; updateViewLayout on the
                // container with id rl makes the change take effect.
                ll.addRule(RelativeLayout.CENTER_IN_PARENT);
                ll.addRule(RelativeLayout.CENTER_HORIZONTAL);
                ll.addRule(RelativeLayout.CENTER_VERTICAL);
                RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl);
                rl.updateViewLayout(mTV_Name, ll);
            } else {
                mTV_Name.setTextColor(getResources().getColor(R.color.color_0));
                mImgV_Pic.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams) mTV_Name.getLayoutParams();
                // Passing 0 as the anchor clears each rule, undoing the placeholder centring when
                // a row that showed the placeholder is reused for a real entry.
                ll.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                ll.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                ll.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl);
                rl.updateViewLayout(mTV_Name, ll);

                mTV_Name.setText(data.getFileName());
                mTV_Right.setText(data.getRightsName());
                mTV_Time.setText(Util.formateTime(data.getDateline()));
                // set pic -------------------------------------------------------
                if (data.getDir() == 1) {
                    mImgV_Pic.setImageResource(R.drawable.ic_dir_share);
                } else {
                    mImgV_Pic.setImageResource(UtilFile.getExtensionIcon(mContext, data.getFileName()));
                }
            }

        }
    }

}
