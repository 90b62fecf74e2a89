/*
 * FrameLayout that shrinks one side of its offered space so its children get exactly the set
 * width-to-height ratio, which is 4:3 until changed.
 */
package com.braveto.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Sizes the preview to the picture's aspect ratio within the space it is given. */
public class PreviewFrameLayout extends FrameLayout {
    private double mAspectRatio = 4.0 / 3.0;

    public PreviewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(double ratio) {
        // Non-positive or unchanged ratios are ignored, so they request no new layout.
        if (ratio > 0 && ratio != mAspectRatio) {
            mAspectRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        // A zero size on either side skips fitting and measures normally.
        if (width > 0 && height > 0) {
            // Example at 4/3: 1000x600 offered is too wide, so the width becomes 800, while
            // 600x600 becomes 600x450. Adding 0.5 rounds to the nearest pixel.
            if (width > height * mAspectRatio) {
                width = (int) (height * mAspectRatio + 0.5);
            } else {
                height = (int) (width / mAspectRatio + 0.5);
            }
            widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
