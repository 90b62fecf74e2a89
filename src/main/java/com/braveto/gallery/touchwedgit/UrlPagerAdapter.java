/*
 * Pager adapter whose pages are UrlTouchImageView instances added straight into a
 * GalleryViewPager; the list and start index go to BasePagerAdapter. setPrimaryItem points the
 * pager's mCurrentView at the visible page's image, so paging follows that image's edges.
 */
package com.braveto.gallery.touchwedgit;

import android.content.Context;
import android.view.ViewGroup;

import com.braveto.gallery.touchview.UrlTouchImageView;

import java.util.List;

public class UrlPagerAdapter extends BasePagerAdapter {

    public UrlPagerAdapter(Context context, List<String> resources, int index) {
        super(context, resources, index);
    }

    /**
     * The container must be a GalleryViewPager and the object a UrlTouchImageView from
     * instantiateItem, or the casts throw.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        ((GalleryViewPager) container).mCurrentView = ((UrlTouchImageView) object).getImageView();
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        UrlTouchImageView urlTouchImageView = new UrlTouchImageView(mContext);
        android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        urlTouchImageView.setLayoutParams(params);
        // Tags carry the position, e.g. "img3" for page 3, so a child can be found with
        // findViewWithTag.
        urlTouchImageView.getTextView().setTag("txt" + position);
        urlTouchImageView.getImageView().setTag("img" + position);
        urlTouchImageView.getProgressBar().setTag("prog" + position);
        urlTouchImageView.setTag("iv" + position);
        ((GalleryViewPager) collection).addView(urlTouchImageView);
        return urlTouchImageView;
    }

    /**
     * POSITION_NONE makes the pager drop and recreate every page after notifyDataSetChanged.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

}
