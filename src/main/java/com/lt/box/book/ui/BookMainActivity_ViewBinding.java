/*
 * Binds BookMainActivity's cover list and loading progress bar by resource id onto its fields, and
 * clears them in unbind, which throws if it is called twice.
 */
package com.lt.box.book.ui;

import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lt.box.R;

public class BookMainActivity_ViewBinding implements Unbinder {
  private BookMainActivity target;

  public BookMainActivity_ViewBinding(BookMainActivity target) {
    // Searches from the decor view, which covers the whole window content.
    this(target, target.getWindow().getDecorView());
  }

  public BookMainActivity_ViewBinding(BookMainActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when the id is missing or when the view is not of the stated
    // class.
    target.mCoverRecyclerView = Utils.findRequiredViewAsType(source, R.id.book_main_cover_list, "field 'mCoverRecyclerView'", RecyclerView.class);
    target.mLoadProgress = Utils.findRequiredViewAsType(source, R.id.book_main_progress, "field 'mLoadProgress'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    BookMainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCoverRecyclerView = null;
    target.mLoadProgress = null;
  }
}
