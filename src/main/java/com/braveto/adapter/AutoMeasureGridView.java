package com.braveto.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid shown as a child of the upload ExpandableListView: it takes the height of all its rows
 * instead of scrolling on its own.
 */
public class AutoMeasureGridView extends GridView {

    public AutoMeasureGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
