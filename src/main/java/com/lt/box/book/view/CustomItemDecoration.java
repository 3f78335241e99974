/*
 * Draws a list divider between RecyclerView children using the theme's listDivider drawable. The
 * constructor reads that drawable and stores a checked direction. getItemOffsets reserves a gap
 * after each child that is as tall or as wide as the drawable's intrinsic size. onDraw paints the
 * drawable into that same gap, choosing drawVertical or drawHorizontal by the stored direction.
 */
package com.lt.box.book.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CustomItemDecoration extends RecyclerView.ItemDecoration
{

	/**
	 * A single-attribute array, so the divider drawable is at index 0 of the TypedArray read
	 * below.
	 */
	private static final int[] ATTRS = new int[] { android.R.attr.listDivider };

	private Drawable drawable;

	private int dir;

	/**
	 * Default divider will be used
	 */
	public CustomItemDecoration(Context context, int direction)
	{
		// The attribute resolves against the context's theme, and the TypedArray is recycled as
		// soon as the drawable has been read.
		final TypedArray a = context.obtainStyledAttributes(ATTRS);
		drawable = a.getDrawable(0);
		a.recycle();
		init(direction);
	}
	
	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
	{
		if(dir == LinearLayoutManager.VERTICAL){
			// Space is reserved only below each child, so the last item also gets a trailing
			// divider gap.
			outRect.set(0, 0, 0, drawable.getIntrinsicHeight());
		}else{
			outRect.set(0, 0, drawable.getIntrinsicWidth(), 0);
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
	{
		if (dir == LinearLayoutManager.VERTICAL)
		{
			drawVertical(c, parent);
		} else
		{
			drawHorizontal(c, parent);
		}
	}
	
	public void init(int direction)
	{
		// Only LinearLayoutManager's HORIZONTAL or VERTICAL is accepted; any other value throws
		// before dir is changed.
		if (direction != LinearLayoutManager.HORIZONTAL && direction != LinearLayoutManager.VERTICAL)
			throw new IllegalArgumentException("invalid orientation");
		dir = direction;
	}
	
	// 用于绘制垂直分割线
	public void drawVertical(Canvas c, RecyclerView parent)
	{
		final int left = parent.getPaddingLeft();
		final int right = parent.getWidth() - parent.getPaddingRight();

		for (int i = 0; i < parent.getChildCount(); i++)
		{
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			// The divider starts just past the child's bottom margin, where getItemOffsets left
			// room, and spans the parent's width inside its padding.
			final int top = child.getBottom() + params.bottomMargin;
			final int bottom = top + drawable.getIntrinsicHeight();
			drawable.setBounds(left, top, right, bottom);
			drawable.draw(c);
		}
	}

	// 用于绘制水平分割线，这里理解为竖线
	public void drawHorizontal(Canvas c, RecyclerView parent)
	{
		final int top = parent.getPaddingTop();
		final int bottom = parent.getHeight() - parent.getPaddingBottom();

		for (int i = 0; i < parent.getChildCount(); i++)
		{
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			// This mirrors drawVertical along x: the line starts after the right margin and spans
			// the parent's height inside its padding.
			final int left = child.getRight() + params.rightMargin;
			final int right = left + drawable.getIntrinsicWidth();
			drawable.setBounds(left, top, right, bottom);
			drawable.draw(c);
		}
	}
}
