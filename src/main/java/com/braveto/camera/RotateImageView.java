/*
 * ImageView that draws its content rotated about its centre by a stored angle, redrawing only when
 * the angle changes.
 */
package com.braveto.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/** ImageView whose icon is drawn turned to follow the device orientation. */
public class RotateImageView extends ImageView {
    private int mDegree;

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDegree(int degree) {
        // Brings any angle into 0..359, negatives included: -90 becomes 270 and 450 becomes 90.
        degree = (degree % 360 + 360) % 360;
        if (degree != mDegree) {
            mDegree = degree;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mDegree == 0) {
            super.onDraw(canvas);
            return;
        }
        int saveCount = canvas.save();
        // The negative angle turns the canvas against the given degrees, and save/restore keeps
        // the rotation out of later drawing.
        canvas.rotate(-mDegree, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
