/*
 * Lets the host switch off touch input on a PagerTabStrip. While the flag is off, both touch
 * callbacks return false without running the strip's own handling, so the strip takes no part in a
 * gesture.
 */
package com.gardeza.commons.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerTabStrip;

/**
 * PagerTabStrip whose tab taps (which change page) can be switched off together with the pager's
 * swiping.
 */
public class MyPagerTabStrip extends PagerTabStrip {

    /**
     * Starts true, so the strip acts as a plain PagerTabStrip until disallowSwipe is called.
     */
    private boolean mSwipeEnabled = true;

    public MyPagerTabStrip(Context context) {
        super(context);
    }

    public MyPagerTabStrip(Context context, AttributeSet attrs) {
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
        // Short-circuits: when disabled, super is never called.
        return mSwipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mSwipeEnabled && super.onTouchEvent(ev);
    }
}
