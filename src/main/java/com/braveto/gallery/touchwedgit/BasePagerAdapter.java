/*
 * Gives a ViewPager a list of image paths and tracks which page is current. Most of the work is in
 * setPrimaryItem. It hands the current UrlTouchImageView its path each time it is called. When the
 * position changes, it also resets the zoom of the page being left, records the new page and tells
 * the listener. destroyItem removes a page's view from the container.
 */
package com.braveto.gallery.touchwedgit;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.braveto.gallery.touchview.UrlTouchImageView;

import java.util.List;

/**
 * Pager over image paths. When a page becomes current its image starts loading, the previous
 * page's zoom is reset and the listener hears the new position.
 */
public class BasePagerAdapter extends PagerAdapter {

    public static interface OnItemChangeListener {
        void onItemChange(int currentPosition);
    }

    protected final List<String> mResources;
    protected final Context mContext;
    /**
     * -1 means no page has been shown yet, so the first setPrimaryItem call always counts as a
     * change.
     */
    protected int mCurrentPosition = -1;
    protected OnItemChangeListener mOnItemChangeListener;
    private Object mCurrentItem;

    /**
     * index, the page the caller opens at, is not kept: the shown page arrives in setPrimaryItem.
     */
    public BasePagerAdapter(Context context, List<String> resources, int index) {
        mContext = context;
        mResources = resources;
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    public void setOnItemChangeListener(OnItemChangeListener listener) {
        mOnItemChangeListener = listener;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // setUrl runs even when the position has not changed, because ViewPager calls
        // setPrimaryItem repeatedly for the same page.
        if (object instanceof UrlTouchImageView) {
            ((UrlTouchImageView) object).setUrl(mResources.get(position));
        }
        // Repeated calls for the same position stop here, so the listener fires once for each page
        // change.
        if (mCurrentPosition == position) {
            return;
        }
        // Only the page being left is reset; comparing with object keeps a page from resetting its
        // own zoom.
        if (mCurrentItem instanceof UrlTouchImageView && mCurrentItem != object) {
            ((UrlTouchImageView) mCurrentItem).getImageView().resetScale();
        }
        mCurrentItem = object;
        mCurrentPosition = position;
        if (mOnItemChangeListener != null) {
            mOnItemChangeListener.onItemChange(position);
        }
    }

    @Override
    public int getCount() {
        // A null list gives an empty pager instead of an exception.
        return mResources == null ? 0 : mResources.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
