package com.braveto.gallery.touchview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GalleryViewPager turns the page only while the image is at its fitted size or at the edge dragged past. */
@RunWith(RobolectricTestRunner.class)
public class TouchImageViewTest {

    @Test
    public void doubleTapZoomsDragReachesAnEdgeAndDoubleTapFitsAgain() {
        TouchImageView view = new TouchImageView(RuntimeEnvironment.getApplication());
        view.setScaleType(ImageView.ScaleType.MATRIX);
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        view.layout(0, 0, 200, 200);
        assertTrue(view.pagerCanScroll());

        doubleTap(view);
        assertFalse(view.pagerCanScroll());
        assertFalse(view.onLeftSide || view.onRightSide);

        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 190, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 190, 100, 0));
        assertTrue(view.onLeftSide);
        assertFalse(view.onRightSide);

        doubleTap(view);
        assertTrue(view.pagerCanScroll());
    }

    private static void doubleTap(TouchImageView view) {
        SystemClock.sleep(1000);
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(t + 100, t + 120, MotionEvent.ACTION_UP, 100, 100, 0));
    }
}
