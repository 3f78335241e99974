/*
 * Connects MainActivity's enter button to its Btn_Enter field and its onClick_enter_bookMain
 * handler, and undoes that link in unbind().
 */
package com.lt.box;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View mainBtnEnterView;

  public MainActivity_ViewBinding(MainActivity target) {
    // Uses the window's decor view as the root when searching for the button.
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // Throws, naming the field and the method, if the layout has no main_btn_enter view.
    view = Utils.findRequiredView(source, R.id.main_btn_enter, "field 'Btn_Enter' and method 'onClick_enter_bookMain'");
    target.Btn_Enter = Utils.castView(view, R.id.main_btn_enter, "field 'Btn_Enter'", Button.class);
    mainBtnEnterView = view;
    // DebouncingOnClickListener drops clicks that arrive in quick succession, so the browser is
    // not started twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick_enter_bookMain(p0);
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // Because target is cleared first, a second unbind() call throws instead of repeating the
    // work.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.Btn_Enter = null;

    mainBtnEnterView.setOnClickListener(null);
    mainBtnEnterView = null;
  }
}
