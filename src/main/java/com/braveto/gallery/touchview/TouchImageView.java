package com.braveto.gallery.touchview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Gallery image with pinch and double-tap zoom and drag to pan. Zoom works only in the MATRIX
 * scale type (a loaded bitmap); a placeholder shown with CENTER stays as it is. The side flags
 * tell GalleryViewPager when the image touches an edge so a drag past it turns the page.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 3f;

    public boolean onLeftSide = true, onRightSide = true;

    private Matrix mMatrix;
    /** Zoom relative to the fitted image; 1 is fitted. */
    private float mScale = 1f;
    /** A pinch, or a pan of a zoomed image, is in progress. */
    private boolean mGesture;
    private PointF mLast;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMatrix = new Matrix();
        mLast = new PointF();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mScale > 1f) {
                    resetScale();
                } else {
                    zoom(2f, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    /** True when the pager may take the touch: no gesture and the image at its fitted size. */
    public boolean pagerCanScroll() {
        return !mGesture && mScale <= 1f;
    }

    public void resetScale() {
        mScale = 1f;
        fit();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        resetScale();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetScale();
    }

    private boolean zoomable() {
        Drawable d = getDrawable();
        return getScaleType() == ScaleType.MATRIX && d != null && d.getIntrinsicWidth() > 0
                && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0;
    }

    /** Centres the whole image in the view. */
    private void fit() {
        if (!zoomable()) {
            onLeftSide = onRightSide = true;
            return;
        }
        Drawable d = getDrawable();
        float iw = d.getIntrinsicWidth(), ih = d.getIntrinsicHeight();
        float base = Math.min(getWidth() / iw, getHeight() / ih);
        mMatrix.setScale(base, base);
        mMatrix.postTranslate((getWidth() - iw * base) / 2, (getHeight() - ih * base) / 2);
        apply();
    }

    private void zoom(float factor, float focusX, float focusY) {
        if (!zoomable()) {
            return;
        }
        float target = Math.max(1f, Math.min(mScale * factor, MAX_SCALE));
        factor = target / mScale;
        mScale = target;
        mMatrix.postScale(factor, factor, focusX, focusY);
        apply();
    }

    private void pan(float dx, float dy) {
        mMatrix.postTranslate(dx, dy);
        apply();
    }

    /** Keeps the image over the view (centred along an axis where it is smaller), then shows it. */
    private void apply() {
        Drawable d = getDrawable();
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(r);
        mMatrix.postTranslate(bound(r.left, r.right, getWidth()), bound(r.top, r.bottom, getHeight()));
        mMatrix.mapRect(r, new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()));
        onLeftSide = r.left >= -1f;
        onRightSide = r.right <= getWidth() + 1f;
        setImageMatrix(mMatrix);
    }

    private static float bound(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomable()) {
            return super.onTouchEvent(event);
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLast.set(event.getX(), event.getY());
                mGesture = mScale > 1f;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mGesture = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int rest = event.getActionIndex() == 0 ? 1 : 0;
                mLast.set(event.getX(rest), event.getY(rest));
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !mScaleDetector.isInProgress() && mScale > 1f) {
                    pan(event.getX() - mLast.x, event.getY() - mLast.y);
                }
                mLast.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mGesture = false;
                break;
        }
        return true;
    }
}
