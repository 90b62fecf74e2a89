package com.braveto.gallery.touchwedgit;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

/**
 * One ImageFragment per path. The current page's fragment starts loading and becomes the
 * pager's touch target; the page left behind goes back to its fitted size.
 */
public class UrlFragmentPageAdapter extends FragmentBaseAdapter {

    private final String[] mUrls;
    private final Context mContext;
    private ImageFragment mPrimary;

    public UrlFragmentPageAdapter(FragmentManager fm, String[] urls, Context context) {
        super(fm);
        mUrls = urls;
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        return new ImageFragment(mUrls[position], mContext);
    }

    @Override
    public int getCount() {
        return mUrls == null ? 0 : mUrls.length;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        ImageFragment fragment = (ImageFragment) object;
        if (mPrimary != null && mPrimary != fragment && mPrimary.getImageView() != null) {
            mPrimary.getImageView().resetScale();
        }
        mPrimary = fragment;
        super.setPrimaryItem(container, position, object);
        ((GalleryViewPager) container).mCurrentView = fragment.getImageView();
        fragment.excuteLoadTask();
    }
}
