/* Stand-in for the SlidingMenu library: a content view with a left and a right (secondary) menu behind it. */
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	private static final int SHOW_CONTENT = 0, SHOW_MENU = 1, SHOW_SECONDARY = 2;

	private final FrameLayout mMenuFrame, mSecondaryFrame;
	private final ContentFrame mContentFrame;
	private View mMenu, mSecondaryMenu;
	private int mState = SHOW_CONTENT;
	private int mMode = LEFT;
	private int mTouchMode = TOUCHMODE_MARGIN;
	private int mBehindOffset;
	private int mShadowWidth;
	private Drawable mShadow, mSecondaryShadow;
	private boolean mSlidingEnabled = true;

	public SlidingMenu(Context context) {
		super(context);
		mMenuFrame = new FrameLayout(context);
		mSecondaryFrame = new FrameLayout(context);
		mContentFrame = new ContentFrame(context);
		addView(mMenuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mSecondaryFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mContentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setWillNotDraw(false);
		applyState();
	}

	/** Moves the window (SLIDING_WINDOW, action bar included) or the content view into the content frame. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent = (ViewGroup) (slideStyle == SLIDING_WINDOW ? activity.getWindow().getDecorView()
				: activity.findViewById(android.R.id.content));
		View content = parent.getChildAt(0);
		if (content != null) {
			parent.removeView(content);
			setContent(content);
		}
		parent.addView(this, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setContent(View view) {
		mContentFrame.removeAllViews();
		mContentFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view) {
		mMenu = view;
		mMenuFrame.removeAllViews();
		mMenuFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public View getMenu() {
		return mMenu;
	}

	public void setSecondaryMenu(int res) {
		setSecondaryMenu(LayoutInflater.from(getContext()).inflate(res, null));
	}

	public void setSecondaryMenu(View view) {
		mSecondaryMenu = view;
		mSecondaryFrame.removeAllViews();
		mSecondaryFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public View getSecondaryMenu() {
		return mSecondaryMenu;
	}

	/**
	 * Any value is stored here, whereas the library throws IllegalStateException unless the mode
	 * is LEFT, RIGHT or LEFT_RIGHT.
	 */
	public void setMode(int mode) {
		mMode = mode;
	}

	public void setTouchModeAbove(int mode) {
		mTouchMode = mode;
	}

	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	public void setBehindOffset(int px) {
		mBehindOffset = px;
		((LayoutParams) mMenuFrame.getLayoutParams()).rightMargin = px;
		((LayoutParams) mSecondaryFrame.getLayoutParams()).leftMargin = px;
		requestLayout();
		applyState();
	}

	public void setShadowWidthRes(int res) {
		mShadowWidth = getResources().getDimensionPixelSize(res);
	}

	public void setShadowDrawable(int res) {
		mShadow = getContext().getDrawable(res);
	}

	public void setSecondaryShadowDrawable(int res) {
		mSecondaryShadow = getContext().getDrawable(res);
	}

	/** The library fades the menu while it is dragged; menus here open at once, so there is nothing to fade. */
	public void setFadeDegree(float degree) {
	}

	/**
	 * The menu appears at once, whereas the library's showMenu scrolls it open with an animation.
	 */
	public void showMenu() {
		if (mMode != RIGHT && mMenu != null) {
			mState = SHOW_MENU;
			applyState();
		}
	}

	public void showSecondaryMenu() {
		if (mMode != LEFT && mSecondaryMenu != null) {
			mState = SHOW_SECONDARY;
			applyState();
		}
	}

	public void showContent() {
		mState = SHOW_CONTENT;
		applyState();
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	/** True while either menu shows, as in the library. */
	public boolean isMenuShowing() {
		return mState != SHOW_CONTENT;
	}

	public boolean isSecondaryMenuShowing() {
		return mState == SHOW_SECONDARY;
	}

	private void applyState() {
		mMenuFrame.setVisibility(mState == SHOW_MENU ? VISIBLE : GONE);
		mSecondaryFrame.setVisibility(mState == SHOW_SECONDARY ? VISIBLE : GONE);
		int shift = Math.max(getWidth() - mBehindOffset, 0);
		mContentFrame.setTranslationX(mState == SHOW_MENU ? shift : mState == SHOW_SECONDARY ? -shift : 0);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applyState();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int edge = (int) mContentFrame.getTranslationX();
		Drawable shadow = mState == SHOW_MENU ? mShadow : mState == SHOW_SECONDARY ? mSecondaryShadow : null;
		if (shadow != null && mShadowWidth > 0) {
			int left = mState == SHOW_MENU ? edge - mShadowWidth : getWidth() + edge;
			shadow.setBounds(left, 0, left + mShadowWidth, getHeight());
			shadow.draw(canvas);
		}
	}

	/** The content: a tap closes an open menu; a horizontal fling opens or closes a menu. */
	private class ContentFrame extends FrameLayout {

		private final GestureDetector mDetector;

		ContentFrame(Context context) {
			super(context);
			mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
					// Only a fling changes the state, and TOUCHMODE_MARGIN acts as FULLSCREEN. In
					// the library the content follows a drag, and in margin mode only one that
					// starts at the screen edge.
					if (mTouchMode == TOUCHMODE_NONE || Math.abs(vx) < Math.abs(vy) * 2) {
						return false;
					}
					if (mState != SHOW_CONTENT) {
						if ((mState == SHOW_MENU) == (vx < 0)) {
							showContent();
							return true;
						}
						return false;
					}
					if (vx > 0) {
						showMenu();
					} else {
						showSecondaryMenu();
					}
					return mState != SHOW_CONTENT;
				}
			});
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			if (!mSlidingEnabled) {
				return false;
			}
			return mState != SHOW_CONTENT || mDetector.onTouchEvent(ev);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			if (!mSlidingEnabled) {
				return super.onTouchEvent(ev);
			}
			if (mState != SHOW_CONTENT) {
				if (!mDetector.onTouchEvent(ev) && ev.getAction() == MotionEvent.ACTION_UP) {
					showContent();
				}
				return true;
			}
			mDetector.onTouchEvent(ev);
			return true;
		}
	}
}
