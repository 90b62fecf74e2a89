/*
 * Binds a RemindData item into a row in one of two display modes. Talk mode shows the date,
 * message text and comment count. Reminded-person selection shows a checkbox and the member's
 * email instead. The member photo comes from the SyncImageLoader cache, or else a default icon is
 * shown while an async load runs, and the result is applied only if the row still holds the same
 * item. The checkbox listener is installed once in setUpView and writes to whichever item is bound
 * at that moment.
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
import com.braveto.data.RemindData;
import com.braveto.util.SyncImageLoader;
import com.braveto.util.Util;

public class RemindItemView extends LinearLayout {

    public static final String LOG_TAG = "RemindItemView";
    /**
     * Display-mode values accepted by setRemindData. Any other value skips both switches, leaving
     * visibilities and text from the previous bind.
     */
    public static final int DISPLAY_MODE_TALK = 0;
    public static final int DISPLAY_MODE_REMINDED_PERSON_SELECT = 1;

    private ImageView mImgV_Pic;

    private TextView mTv_name;
    private TextView mTv_datetime;
    private TextView mTv_itemText;
    private TextView mTv_commentsCount;
    private ImageView mIv_commentsIcon;

    private CheckBox mCb_itemSelect;

    private RemindData mRemindData;


    public RemindItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setUpView();
    }

    private void setUpView(){
        mImgV_Pic = (ImageView) findViewById(R.id.item_pic);
        mTv_name = (TextView) findViewById(R.id.item_name);
        mTv_datetime = (TextView) findViewById(R.id.item_dateline);
        mTv_itemText = (TextView) findViewById(R.id.item_text);
        mCb_itemSelect = (CheckBox) findViewById(R.id.item_check);
        // Installed once per view rather than per bind. It writes to the mRemindData field, so it
        // always targets the item currently bound.
        mCb_itemSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mRemindData.setSelected(isChecked);
            }

        });

        mTv_commentsCount = (TextView) findViewById(R.id.item_comments_counts);
        mIv_commentsIcon = (ImageView) findViewById(R.id.item_comment_icon);
    }

    public RemindData getRemindData() {
        return mRemindData;
    }

    /**
     * A null item leaves the row unchanged. The position is the key given to the image loader.
     */
    public void setRemindData(RemindData data, final int position, final SyncImageLoader syncImageLoader, int displayMode) {
        if (data != null) {

            switch (displayMode){
                case DISPLAY_MODE_TALK:
                    mCb_itemSelect.setVisibility(View.GONE);
                    mTv_datetime.setVisibility(View.VISIBLE);
                    break;
                case DISPLAY_MODE_REMINDED_PERSON_SELECT:
                    mCb_itemSelect.setVisibility(View.VISIBLE);
                    mTv_datetime.setVisibility(View.GONE);
                    break;
            }

            // The item is assigned before setChecked below. Because setChecked fires the listener,
            // the new item's own flag is written back to itself. In the reverse order, the new
            // item's flag would be written into the previously bound item.
            mRemindData = data;

            mCb_itemSelect.setChecked(mRemindData.isSelected());

            Drawable cache = syncImageLoader.loadCacheImage(data.getMemberPhoto());
            if (cache != null) {
                mImgV_Pic.setImageDrawable(cache);
            } else {
                // The default member icon replaces any photo left from a previous bind while the
                // async load is pending.
                mImgV_Pic.setImageResource(R.drawable.ic_member);
                syncImageLoader.loadImage(position, data.getMemberPhoto(), new SyncImageLoader.OnImageLoadListener() {

                    public void onImageLoad(Integer t, Drawable drawable) {
                        // The result is applied only if this row still shows the same member.
                        if (mRemindData == data) {
                            mImgV_Pic.setImageDrawable(drawable);
                        }
                    }

                    public void onError(Integer t) {
                    }
                }, 1);
            }

            mTv_name.setText(data.getMemberName());
            // The dateline is turned into text and parsed as an int, so a value that isn't a whole
            // number within int range throws NumberFormatException.
            mTv_datetime.setText(Util.timeago(Integer.parseInt(data.getDateline()+"")));

            switch (displayMode) {
                case DISPLAY_MODE_TALK:
                    mTv_itemText.setText(data.getText());
                    mTv_commentsCount.setVisibility(View.VISIBLE);
                    mIv_commentsIcon.setVisibility(View.VISIBLE);
                    break;
                case DISPLAY_MODE_REMINDED_PERSON_SELECT:
                    // For emails that Config marks as special, the text is cleared.
                    if (!Config.isSpecialEmail(data.getMemberEmail())) {
                        mTv_itemText.setText(data.getMemberEmail());
                    } else {
                        mTv_itemText.setText("");
                    }
                    mTv_commentsCount.setVisibility(View.GONE);
                    mIv_commentsIcon.setVisibility(View.GONE);
                    break;
            }

            // The count is the size of the comments list, or 0 when the list is null. It is set in
            // both modes, even when hidden.
            int commentsCount = 0;
            if (data.getCommentsList() != null) {
                commentsCount = data.getCommentsList().size();
            }
            mTv_commentsCount.setText(commentsCount + "");
        }
    }

}
