/*
 * Attaches the views of ClickReadActivity's layout to the activity's fields and sends clicks on
 * nine of those views to matching activity methods. The constructor looks up each view by id in a
 * root view, stores it on the target, and for clickable views also keeps its own reference so it
 * can detach the listener later. unbind() undoes all of this once: it nulls the target's fields,
 * removes every listener and drops its references, so the views no longer point back at the
 * activity.
 */
package com.lt.box.book.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lt.box.R;
import com.lt.box.book.view.HackyViewPager;

public class ClickReadActivity_ViewBinding implements Unbinder {
  private ClickReadActivity target;

  private View catalogLayoutView;

  private View stopReadView;

  private View playPauseView;

  private View backView;

  private View continueReadView;

  private View repeatReadView;

  private View singleRepeatView;

  private View followReadView;

  private View catalogView;

  public ClickReadActivity_ViewBinding(ClickReadActivity target) {
    // Uses the window's decor view as the search root, so the activity's content view must already
    // be set, or every required lookup fails.
    this(target, target.getWindow().getDecorView());
  }

  public ClickReadActivity_ViewBinding(final ClickReadActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is absent or the view is not a HackyViewPager; the
    // quoted description only appears in that error message.
    target.mViewPage = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mViewPage'", HackyViewPager.class);
    target.mPageNum = Utils.findRequiredViewAsType(source, R.id.page_number_view, "field 'mPageNum'", TextView.class);
    target.mTranslate = Utils.findRequiredViewAsType(source, R.id.translate_view, "field 'mTranslate'", TextView.class);
    target.mThumbnailListView = Utils.findRequiredViewAsType(source, R.id.thumbnail_list, "field 'mThumbnailListView'", RecyclerView.class);
    // The same view is both a field and a click target. A tap on the catalog layout closes the
    // catalog, while the separate catalog button opens it.
    view = Utils.findRequiredView(source, R.id.catalog_layout, "field 'mCataLogView' and method 'closeCataLog'");
    target.mCataLogView = view;
    // This private copy exists only so unbind() can remove the listener after target.mCataLogView
    // has been nulled.
    catalogLayoutView = view;
    // The debouncing listener drops a further click that arrives before the previous one has been
    // handled, so a double tap does not call closeCataLog twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeCataLog();
      }
    });
    target.mCataLogList = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'mCataLogList'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.stop_read, "field 'mStop' and method 'stopRead'");
    // The view is looked up once without a type, then cast for the field; the untyped reference is
    // what the listener and unbind() use.
    target.mStop = Utils.castView(view, R.id.stop_read, "field 'mStop'", TextView.class);
    stopReadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.stopRead();
      }
    });
    view = Utils.findRequiredView(source, R.id.play_pause, "field 'mPause' and method 'pauseRead'");
    target.mPause = Utils.castView(view, R.id.play_pause, "field 'mPause'", ImageView.class);
    playPauseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.pauseRead();
      }
    });
    target.mResult = Utils.findRequiredViewAsType(source, R.id.show_result, "field 'mResult'", TextView.class);
    view = Utils.findRequiredView(source, R.id.back, "field 'mBack' and method 'finishActivity'");
    target.mBack = Utils.castView(view, R.id.back, "field 'mBack'", ImageView.class);
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.finishActivity();
      }
    });
    target.mSetting = Utils.findRequiredViewAsType(source, R.id.setting, "field 'mSetting'", TextView.class);
    view = Utils.findRequiredView(source, R.id.continue_read, "field 'mContinueRead' and method 'OnClick_continueRead'");
    target.mContinueRead = Utils.castView(view, R.id.continue_read, "field 'mContinueRead'", TextView.class);
    continueReadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick_continueRead();
      }
    });
    view = Utils.findRequiredView(source, R.id.repeat_read, "field 'mRepeatRead' and method 'OnClick_repeatRead'");
    target.mRepeatRead = Utils.castView(view, R.id.repeat_read, "field 'mRepeatRead'", TextView.class);
    repeatReadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick_repeatRead();
      }
    });
    view = Utils.findRequiredView(source, R.id.single_repeat, "field 'mSingleRepeat' and method 'OnClick_singleRepeat'");
    target.mSingleRepeat = Utils.castView(view, R.id.single_repeat, "field 'mSingleRepeat'", TextView.class);
    singleRepeatView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick_singleRepeat();
      }
    });
    view = Utils.findRequiredView(source, R.id.follow_read, "field 'mFollowRead' and method 'OnClick_followRead'");
    target.mFollowRead = Utils.castView(view, R.id.follow_read, "field 'mFollowRead'", TextView.class);
    followReadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick_followRead();
      }
    });
    target.mRepeatSelectInfo = Utils.findRequiredViewAsType(source, R.id.repeat_select_info, "field 'mRepeatSelectInfo'", TextView.class);
    // A plain View with no cast, so any widget type with this id is accepted.
    target.mLoadingView = Utils.findRequiredView(source, R.id.loading_layout, "field 'mLoadingView'");
    target.mLoadingText = Utils.findRequiredViewAsType(source, R.id.loading_text, "field 'mLoadingText'", TextView.class);
    // This view has no field on the activity and exists only as a click target, so catalogView is
    // the only reference to it.
    view = Utils.findRequiredView(source, R.id.catalog, "method 'openCataLog'");
    catalogView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openCataLog();
      }
    });
  }

  @Override
  public void unbind() {
    ClickReadActivity target = this.target;
    // target is set to null before anything else, so a second unbind() call fails here instead of
    // touching null views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewPage = null;
    target.mPageNum = null;
    target.mTranslate = null;
    target.mThumbnailListView = null;
    target.mCataLogView = null;
    target.mCataLogList = null;
    target.mStop = null;
    target.mPause = null;
    target.mResult = null;
    target.mBack = null;
    target.mSetting = null;
    target.mContinueRead = null;
    target.mRepeatRead = null;
    target.mSingleRepeat = null;
    target.mFollowRead = null;
    target.mRepeatSelectInfo = null;
    target.mLoadingView = null;
    target.mLoadingText = null;

    // Each anonymous listener holds the final target, so removing the listeners stops these views
    // from keeping the activity reachable and from calling into it after unbind.
    catalogLayoutView.setOnClickListener(null);
    catalogLayoutView = null;
    stopReadView.setOnClickListener(null);
    stopReadView = null;
    playPauseView.setOnClickListener(null);
    playPauseView = null;
    backView.setOnClickListener(null);
    backView = null;
    continueReadView.setOnClickListener(null);
    continueReadView = null;
    repeatReadView.setOnClickListener(null);
    repeatReadView = null;
    singleRepeatView.setOnClickListener(null);
    singleRepeatView = null;
    followReadView.setOnClickListener(null);
    followReadView = null;
    catalogView.setOnClickListener(null);
    catalogView = null;
  }
}
