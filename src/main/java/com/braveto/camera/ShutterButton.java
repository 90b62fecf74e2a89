/*
 * ImageView that watches its own pressed state and reports it to one listener as focus events.
 * Clicks are reported after the platform's own click handling. The release is posted, so the
 * listener sees focus true, then the click, then focus false.
 */
package com.braveto.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shutter that reports press, click and release like a camera key: focus(true), click, focus(false).
 */
public class ShutterButton extends ImageView {
    public interface OnShutterButtonListener {
        void onShutterButtonFocus(ShutterButton b, boolean pressed);

        void onShutterButtonClick(ShutterButton b);
    }

    private OnShutterButtonListener mListener;
    /**
     * Last pressed state reported, so state refreshes with no change send nothing.
     */
    private boolean mOldPressed;

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnShutterButtonListener(OnShutterButtonListener listener) {
        mListener = listener;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        final boolean pressed = isPressed();
        if (pressed == mOldPressed) {
            return;
        }
        mOldPressed = pressed;
        // The press is reported at once, so focusing can start before the click arrives.
        if (pressed) {
            callShutterButtonFocus(true);
        } else {
            // Touch releases the pressed state before the click is delivered; posting the release
            // puts it after the click.
            post(new Runnable() {
                public void run() {
                    callShutterButtonFocus(false);
                }
            });
        }
    }

    private void callShutterButtonFocus(boolean pressed) {
        if (mListener != null) {
            mListener.onShutterButtonFocus(this, pressed);
        }
    }

    @Override
    public boolean performClick() {
        // The normal click handling runs first, then the listener, and the platform's return value
        // is passed on.
        boolean result = super.performClick();
        if (mListener != null) {
            mListener.onShutterButtonClick(this);
        }
        return result;
    }
}
