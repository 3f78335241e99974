/*
 * Binds the five view fields of BannerContentActivity by id and clears them again. Construction
 * looks each view up under a root view, which is the window's decor view by default. unbind sets
 * the fields back to null, and a second unbind throws because target is already cleared.
 */
package com.lt.box.book.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lt.box.R;
import com.lt.box.book.view.CustomToolbar;

public class BannerContentActivity_ViewBinding implements Unbinder {
  private BannerContentActivity target;

  public BannerContentActivity_ViewBinding(BannerContentActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public BannerContentActivity_ViewBinding(BannerContentActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails if the id is not found under source or the view has another
    // type; the quoted field name is used in that error.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.book_banner_content_toolbar, "field 'mToolbar'", CustomToolbar.class);
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.banner_progress, "field 'mProgress'", ProgressBar.class);
    target.mBannerNetTip = Utils.findRequiredViewAsType(source, R.id.banner_net_check, "field 'mBannerNetTip'", TextView.class);
    target.mBannerNetContent = Utils.findRequiredViewAsType(source, R.id.banner_net_content, "field 'mBannerNetContent'", RelativeLayout.class);
    target.mContentImage = Utils.findRequiredViewAsType(source, R.id.image_content, "field 'mContentImage'", ImageView.class);
  }

  @Override
  public void unbind() {
    BannerContentActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mProgress = null;
    target.mBannerNetTip = null;
    target.mBannerNetContent = null;
    target.mContentImage = null;
  }
}
