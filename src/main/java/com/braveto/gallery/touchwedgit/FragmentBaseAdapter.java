/*
 * A fragment-state pager base that remembers the current page and calls the listener once each
 * time the shown position changes. Subclasses supply the fragments and the page count.
 */
package com.braveto.gallery.touchwedgit;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

/**
 * Fragment twin of BasePagerAdapter: tracks the current page and tells the listener when it
 * changes.
 */
public abstract class FragmentBaseAdapter extends FragmentStatePagerAdapter {

    public static interface OnItemChangeListener {
        void onItemChange(int currentPosition);
    }

    /**
     * -1 until the first page is shown, so the first setPrimaryItem call always notifies the
     * listener.
     */
    protected int mCurrentPosition = -1;
    protected OnItemChangeListener mOnItemChangeListener;

    public FragmentBaseAdapter(FragmentManager fm) {
        super(fm);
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
        // Skips the listener when the pager reports the same position again.
        if (mCurrentPosition == position) {
            return;
        }
        mCurrentPosition = position;
        if (mOnItemChangeListener != null) {
            mOnItemChangeListener.onItemChange(position);
        }
    }
}
