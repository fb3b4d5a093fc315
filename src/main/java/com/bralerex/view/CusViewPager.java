/*
 * Gates the pager's own drag handling behind one flag that is on by default.
 */
package com.bralerex.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swipe between pages can be switched off; tabs still change the page.
 */
public class CusViewPager extends ViewPager {

    private boolean enableSwitchTab = true;

    public CusViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableSwitchTab(boolean enableSwitchTab) {
        this.enableSwitchTab = enableSwitchTab;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When the flag is off, short-circuiting skips super entirely, so the pager neither takes
        // the gesture from its children nor tracks a drag.
        return enableSwitchTab && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return enableSwitchTab && super.onTouchEvent(ev);
    }
}
