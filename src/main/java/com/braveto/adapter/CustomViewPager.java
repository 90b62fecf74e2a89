/*
 * A ViewPager whose swiping can be switched off, plus int constants naming page indexes. When
 * horizontalScrollEnable is false, both touch handlers return false. The pager then neither
 * intercepts nor consumes touches, and its children still receive them.
 */
package com.braveto.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
	public static final int PAGE_UPDATE = 0;
	public static final int PAGE_FILE = 1;
	public static final int PAGE_FAVOURATE = 2;
	public static final int PAGE_CONTACT = 3;
	public static final int PAGE_RECYCLE = 4;
	public static final int PAGE_TEAMFILE = 1;
	private boolean horizontalScrollEnable = true;
	private boolean verticalScrollEnable = true;
	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(horizontalScrollEnable){
			return super.onTouchEvent(event);
		}else{
			return false;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if(horizontalScrollEnable){
			return super.onInterceptTouchEvent(event);
		}else{
			return false;
		}
	}
	
	/**
	 * 水平方向可以滑动
	 * @param horizontalScrollEnable
	 */
	public void setHorizontalScrollEnable(boolean horizontalScrollEnable){
		// Takes effect on the next touch event; the default is true.
		this.horizontalScrollEnable = horizontalScrollEnable;
	}
	

}
