/*
 * Custom view that draws one of three focus drawables (focusing, focused, failed) at a size taken
 * from resources. It draws at the last position given, or centred when focus areas are
 * unsupported. Each state change swaps the drawable and redraws, and clear hides it.
 */
package com.braveto.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.braveto.R;

/** Overlay on the preview that draws the focus indicator at the focus area, or centred. */
public class FocusRectangle extends View {
    private Drawable mDrawable;
    private int mX;
    private int mY;
    private boolean mPlaced;

    public FocusRectangle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * x and y are the indicator's top-left corner in view pixels, used only when areaSupported is
     * true.
     */
    public void setFoucsLocation(int x, int y, boolean areaSupported) {
        mX = x;
        mY = y;
        mPlaced = areaSupported;
        invalidate();
    }

    public void showStart() {
        setDrawable(R.drawable.focus_focusing);
    }

    public void showSuccess() {
        setDrawable(R.drawable.focus_focused);
    }

    public void showFail() {
        setDrawable(R.drawable.focus_focus_failed);
    }

    public void clear() {
        mDrawable = null;
        invalidate();
    }

    private void setDrawable(int resId) {
        mDrawable = getResources().getDrawable(resId);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until a show method sets a drawable.
        if (mDrawable == null) {
            return;
        }
        int w = getResources().getDimensionPixelSize(R.dimen.focus_rect_width);
        int h = getResources().getDimensionPixelSize(R.dimen.focus_rect_height);
        // Example: in a 400x300 view with a 100x100 indicator and no area support, it is drawn at
        // left 150, top 100.
        int left = mPlaced ? mX : (getWidth() - w) / 2;
        int top = mPlaced ? mY : (getHeight() - h) / 2;
        mDrawable.setBounds(left, top, left + w, top + h);
        mDrawable.draw(canvas);
    }
}
