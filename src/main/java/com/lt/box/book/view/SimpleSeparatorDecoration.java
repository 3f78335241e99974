/*
 * Draws a line of a given colour and dp thickness under RecyclerView children, reserving matching
 * bottom space in getItemOffsets. The last lineCount children currently attached get no line.
 */
package com.lt.box.book.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A simple RecyclerView ItemDecoration
 */
public class SimpleSeparatorDecoration extends RecyclerView.ItemDecoration {
	private final Paint mPaint = new Paint();
	private int mLineCount;

	public SimpleSeparatorDecoration(Context context, int color, float height, int lineCount) {
		mPaint.setColor(color);
		// The thickness is converted from dp to pixels once and kept as the stroke width; for
		// example, 1 dp at density 3 gives 3 px.
		mPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height,
				context.getResources().getDisplayMetrics()));
		mLineCount = lineCount;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		if (((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition() < state.getItemCount()) {
			outRect.set(0, 0, 0, (int) mPaint.getStrokeWidth());
		} else {
			outRect.setEmpty();
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		// Drawing the line half a stroke below the child's bottom centres it in the reserved gap.
		final int offset = (int) (mPaint.getStrokeWidth() / 2);
		// The loop stops lineCount children short of the attached child count, so it counts by
		// on-screen children, not by adapter positions.
		for (int i = 0; i < parent.getChildCount() - mLineCount; i++) {
			View child = parent.getChildAt(i);
			if (((RecyclerView.LayoutParams) child.getLayoutParams()).getViewAdapterPosition() < state.getItemCount()) {
				c.drawLine(child.getLeft(), child.getBottom() + offset, child.getRight(), child.getBottom() + offset, mPaint);
			}
		}
	}
}
