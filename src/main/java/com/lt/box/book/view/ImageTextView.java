/*
 * TextView that sets the bounds of all four compound drawables to itvImageWidth by itvImageHeight
 * on every draw, and then hands them back to the view.
 */
package com.lt.box.book.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lt.box.R;

/**
 * 可设置复合图片尺寸的TextView
 */
public class ImageTextView extends TextView {
	private float ImageWidth, ImageHeight;

	public ImageTextView(Context context) {
		this(context, null);
	}

	public ImageTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ImageTextView);
		// getDimensionPixelSize turns an XML dimension into whole pixels, but the fallback of 20
		// is used as raw pixels, not as dp.
		ImageWidth = ta.getDimensionPixelSize(R.styleable.ImageTextView_itvImageWidth, 20);
		ImageHeight = ta.getDimensionPixelSize(R.styleable.ImageTextView_itvImageHeight, 20);
		ta.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Drawable[] drawables = getCompoundDrawables();
		int i = 0, length;
		for (length = drawables.length; i < length; i++) {
			if (drawables[i] != null) {
				drawables[i].setBounds(0, 0, (int) ImageWidth, (int) ImageHeight); // left,
																					// top,
																					// right,
																					// bottom
			}
		}

		// getCompoundDrawables returns a four-entry array, so this branch runs on each draw and
		// reapplies the drawables with their new bounds.
		if (length > 3) // left, top, right, bottom
			setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
	}
}
