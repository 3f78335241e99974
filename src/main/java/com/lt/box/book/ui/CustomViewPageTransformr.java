/*
 * Fades each page by its distance from the centre: position 0 gives alpha 1, ±0.5 gives 0.5, and
 * ±1 or further is clamped to 0.
 */
package com.lt.box.book.ui;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The reader's page transition: a page fades as it slides away from the centre.
 */
public class CustomViewPageTransformr implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
    }
}
