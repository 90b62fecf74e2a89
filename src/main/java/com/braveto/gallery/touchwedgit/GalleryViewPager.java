/*
 * A ViewPager that changes page only when the current TouchImageView allows it. handleMotionEvent
 * records where a gesture went down and, on move and up, returns the displacement from that point.
 * onTouchEvent and onInterceptTouchEvent both combine that displacement with the view's
 * pagerCanScroll and edge flags to decide whether ViewPager handles the event. mCurrentView is
 * assigned by the adapter's setPrimaryItem and must be set before any touch arrives.
 */
package com.braveto.gallery.touchwedgit;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.braveto.gallery.touchview.TouchImageView;

public class GalleryViewPager extends ViewPager {
    /**
     * Page whose edge state decides paging; assigned by UrlPagerAdapter.setPrimaryItem.
     */
    public TouchImageView mCurrentView;
    PointF last;

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Displacement is measured from the DOWN point, not from the previous move: down at x=100 then
     * a move to x=60 gives results[0] = -40. Returns null for down, pointer-down and any other
     * action.
     */
    private float[] handleMotionEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                last = new PointF(event.getX(0), event.getY(0));
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                PointF curr = new PointF(event.getX(0), event.getY(0));
                float[] results = new float[2];
                results[0] = curr.x - last.x;
                results[1] = curr.y - last.y;
                return results;
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // The pager always sees the release here, whatever the rules below decide for this event.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            super.onTouchEvent(event);
        }
        float[] lastMotion = handleMotionEvent(event);
        // When the image cannot let the pager scroll, the pager still gets the event at the right
        // edge with a leftward move, at the left edge with a rightward move, or at either edge for
        // an event without displacement; otherwise false is returned.
        if (mCurrentView.pagerCanScroll()) {
            result = super.onTouchEvent(event);
        } else {
            if (lastMotion != null && mCurrentView.onRightSide && lastMotion[0] < 0) {
                result = super.onTouchEvent(event);
            } else if (lastMotion != null && mCurrentView.onLeftSide && lastMotion[0] > 0) {
                result = super.onTouchEvent(event);
            } else if (lastMotion == null && (mCurrentView.onLeftSide || mCurrentView.onRightSide)) {
                result = super.onTouchEvent(event);
            }
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result = false;
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            super.onInterceptTouchEvent(event);
        }
        float[] lastMotion = handleMotionEvent(event);
        // An IllegalArgumentException from the pager's intercept logic is swallowed and the event
        // is left to the children.
        try {
            if (mCurrentView.pagerCanScroll()) {
                result = super.onInterceptTouchEvent(event);
            } else {
                if (lastMotion != null && mCurrentView.onRightSide && lastMotion[0] < 0) {
                    result = super.onInterceptTouchEvent(event);
                } else if (lastMotion != null && mCurrentView.onLeftSide && lastMotion[0] > 0) {
                    result = super.onInterceptTouchEvent(event);
                } else if (lastMotion == null && (mCurrentView.onLeftSide || mCurrentView.onRightSide)) {
                    result = super.onInterceptTouchEvent(event);
                }
            }
        } catch (IllegalArgumentException e) {
            result = false;
        }
        return result;
    }

}
