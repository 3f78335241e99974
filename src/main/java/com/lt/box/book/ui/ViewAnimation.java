/*
 * Fades a view in: makes it visible at alpha 0, then animates alpha to 1 over the given duration,
 * which is 150 ms by default.
 */
package com.lt.box.book.ui;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

public class ViewAnimation {

    public static void showView(View v) {
        showView(v, 150);
    }

    public static void showView(View v, int duration) {
        showView(v, duration, null);
    }

    public static void showView(View v, int duration, final ViewAnimationState viewAnimationState) {
        // Visibility and alpha are set before animating, so the view appears from fully
        // transparent even if it was hidden or partly faded.
        v.setVisibility(View.VISIBLE);
        v.setAlpha(0f);
        ViewPropertyAnimatorListener listener = null;
        if (viewAnimationState != null)
            listener = new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationStart(View view) {
                }

                @Override
                public void onAnimationEnd(View view) {
                }

                @Override
                public void onAnimationCancel(View view) {
                }
            };
        // The listener is null when no state object is given.
        ViewCompat.animate(v).alpha(1f).setDuration(duration).setListener(listener);
    }

    public interface ViewAnimationState {

    }
}
