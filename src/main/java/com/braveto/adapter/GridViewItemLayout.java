/*
 * FrameLayout cell that measures itself square.
 */
package com.braveto.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Square grid cell (grid_view_upload_item): its height follows its width.
 */
public class GridViewItemLayout extends FrameLayout {

    public GridViewItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec for both sides makes the measured height equal the width, e.g. a
        // 120 px wide cell is measured 120 px tall.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
