/*
 * Passes each newly selected ViewPager page index to ClickReadActivity.setIndexView, holding the
 * activity weakly so the pager does not keep it alive. Scroll and state callbacks are ignored.
 */
package com.lt.box.book.ui;

import android.util.Log;

import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;

public class CustomViewPageChangeListener implements ViewPager.OnPageChangeListener {
    WeakReference<ClickReadActivity> mClickReadActivity;
    String tag = "ViewPageChangeListener";

    CustomViewPageChangeListener(ClickReadActivity clickReadActivity) {
        mClickReadActivity = new WeakReference<>(clickReadActivity);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        Log.i(tag, "onPageScrolled position: " + position);
        // The activity may already have been collected, in which case the selection is dropped.
        ClickReadActivity activity = this.mClickReadActivity.get();
        if (activity != null) {
            activity.setIndexView(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
