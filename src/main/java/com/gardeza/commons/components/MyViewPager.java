/*
 * Gates ViewPager's touch handling behind one flag that allowSwipe and disallowSwipe toggle. While
 * the flag is off, touches go to the pages' own views and the pager never starts a drag.
 */
package com.gardeza.commons.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be switched off, e.g. while a list page is in action mode.
 */
public class MyViewPager extends ViewPager {

    /**
     * Starts true. Only touch input is gated, so setCurrentItem still changes page.
     */
    private boolean mSwipeEnabled = true;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void allowSwipe() {
        mSwipeEnabled = true;
    }

    public void disallowSwipe() {
        mSwipeEnabled = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mSwipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false here without calling super means the pager does not take the gesture.
        return mSwipeEnabled && super.onTouchEvent(ev);
    }
}
