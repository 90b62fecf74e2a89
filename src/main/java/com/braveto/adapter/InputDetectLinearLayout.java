/*
 * Vertical LinearLayout that inflates its own content and turns changes in its measured height
 * into keyboard shown or hidden callbacks. Listeners are called in the order they were added, on
 * every measure pass where the offered height differs from the current one.
 */
package com.braveto.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.braveto.R;

import java.util.ArrayList;

/**
 * Talk screen root (keyboard_aware_linearlayout). The soft keyboard resizes the window, so a
 * measured height below the current one means it opened, a larger one that it closed.
 */
public class InputDetectLinearLayout extends LinearLayout {

    public interface IKeyboardChanged {
        void onKeyboardShown();

        void onKeyboardHidden();
    }

    private final ArrayList<IKeyboardChanged> mListeners = new ArrayList<IKeyboardChanged>();

    public InputDetectLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.keyboard_aware_linearlayout, this, true);
    }

    public void addKeyboardStateChangedListener(IKeyboardChanged listener) {
        mListeners.add(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int proposed = MeasureSpec.getSize(heightMeasureSpec);
        // getHeight is 0 before the first layout, so the first measure never fires a callback.
        int actual = getHeight();
        if (actual > 0 && proposed != actual) {
            for (IKeyboardChanged listener : mListeners) {
                // Example: laid out at 1200 px with 700 px proposed reports shown, and 700 to 1200
                // reports hidden. Each differing pass calls back again, so a listener can hear the
                // same state twice.
                if (proposed < actual) {
                    listener.onKeyboardShown();
                } else {
                    listener.onKeyboardHidden();
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
