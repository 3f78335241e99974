/*
 * Binds the six views of BookMainActivity2 by resource id onto its public fields, failing if any
 * view is absent or of the wrong type, and clears those fields again in unbind. A binding can be
 * unbound only once; a second call throws.
 */
package com.lt.box.book.ui;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.lt.box.R;
import com.lt.box.book.view.CustomToolbar;
import com.youth.banner.Banner;

public class BookMainActivity2_ViewBinding implements Unbinder {
  private BookMainActivity2 target;

  public BookMainActivity2_ViewBinding(BookMainActivity2 target) {
    // Uses the window's decor view as the root, so each id is searched across the whole window.
    this(target, target.getWindow().getDecorView());
  }

  public BookMainActivity2_ViewBinding(BookMainActivity2 target, View source) {
    this.target = target;

    target.mBanner = Utils.findRequiredViewAsType(source, R.id.book_main_banner, "field 'mBanner'", Banner.class);
    target.mMainToolbar = Utils.findRequiredViewAsType(source, R.id.book_main_toolbar, "field 'mMainToolbar'", CustomToolbar.class);
    target.mBtnOnlineClick = Utils.findRequiredView(source, R.id.book_main_btn_onlineclick, "field 'mBtnOnlineClick'");
    target.mBtnMyBook = Utils.findRequiredView(source, R.id.book_main_btn_mybook, "field 'mBtnMyBook'");
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tabLayout, "field 'tabLayout'", TabLayout.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'viewPager'", ViewPager.class);
  }

  @Override
  public void unbind() {
    BookMainActivity2 target = this.target;
    // target is set to null before the fields are cleared, so any repeat call fails this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBanner = null;
    target.mMainToolbar = null;
    target.mBtnOnlineClick = null;
    target.mBtnMyBook = null;
    target.tabLayout = null;
    target.viewPager = null;
  }
}
