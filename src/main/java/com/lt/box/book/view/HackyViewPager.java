/*
 * ViewPager whose swipes can be switched off. While the lock flag is set, both touch entry points
 * return false without calling the superclass. A drag is then neither taken from child views nor
 * able to move the pager, so only calls from code change the page.
 */
package com.lt.box.book.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The reader's pager. While locked (a read mode is running) it ignores swipes, so the page can
 * only change from code.
 */
public class HackyViewPager extends ViewPager {

    private boolean isLocked;

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !isLocked && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !isLocked && super.onTouchEvent(ev);
    }

    public void setLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }
}
