/*
 * Stand-in for the BaseRecyclerViewAdapterHelper library (2.x API): a touch listener added to a
 * RecyclerView that turns a single tap on a data row into onSimpleItemClick with the row's data
 * position. Taps on header and footer views, or on empty space, are ignored. It never consumes
 * the touch, so the views inside the rows still get their own clicks.
 */
package com.chad.library.adapter.base.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;

public abstract class OnItemClickListener implements RecyclerView.OnItemTouchListener {

    private GestureDetector gestureDetector;
    private RecyclerView recyclerView;

    public abstract void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position);

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (gestureDetector == null || recyclerView != rv) {
            recyclerView = rv;
            gestureDetector = new GestureDetector(rv.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    return tap(event);
                }
            });
        }
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /**
     * Every tap in a data row goes to onSimpleItemClick here, even on a view inside the row. The
     * library's SimpleClickListener first sends taps on views registered as child click views to
     * its child-click callbacks, and it also reports long presses.
     */
    private boolean tap(MotionEvent event) {
        View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (child == null || !(adapter instanceof BaseQuickAdapter)) {
            return false;
        }
        BaseQuickAdapter quickAdapter = (BaseQuickAdapter) adapter;
        int adapterPosition = recyclerView.getChildViewHolder(child).getBindingAdapterPosition();
        int position = adapterPosition - quickAdapter.getHeaderViewsCount();
        if (adapterPosition == RecyclerView.NO_POSITION || position < 0
                || position >= quickAdapter.getData().size()) {
            return false;
        }
        onSimpleItemClick(quickAdapter, child, position);
        return true;
    }
}
