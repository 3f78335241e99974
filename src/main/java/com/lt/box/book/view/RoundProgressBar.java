/*
 * Ring progress indicator. It can fill a centre disc, draws a full ring in color1, then an arc in
 * color2 that starts at the top and sweeps by progress out of max, clockwise or counter-clockwise.
 * A bitmap drawn at its natural size over the centre comes last. Values come from the rpb XML
 * attributes, and the setters change them later.
 */
package com.lt.box.book.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lt.box.R;

public class RoundProgressBar extends View {
	/**
	 * This public field is read on every draw, so changing it takes effect at the next redraw.
	 */
	public boolean isClockWise = false;
	private boolean isSolid = false;
	private int max = 100, progress;
	private RectF rect;
	private Paint paint, bgPaint;
	private int color1, color2, srcId, color_center;
	private Bitmap src;
	private float strokeWidth;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The stroke width is 3 dp, held in pixels. setRoundWidth replaces it with raw pixels.
		strokeWidth = dp2px(context, 3);
		rect = new RectF();
		paint = new Paint();
		paint.setAntiAlias(true);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		isClockWise = ta.getBoolean(R.styleable.RoundProgressBar_rpbClockwise, false);
		isSolid = ta.getBoolean(R.styleable.RoundProgressBar_rpbIsSolid, false);
		color1 = ta.getColor(R.styleable.RoundProgressBar_rpbRingColor,
				getResources().getColor(R.color.theme_color_dark));
		color2 = ta.getColor(R.styleable.RoundProgressBar_rpbRingProgressColor, getResources().getColor(R.color.theme_color));
		color_center = ta.getColor(R.styleable.RoundProgressBar_rpbCenterColor, getResources().getColor(R.color.white));
		srcId = ta.getResourceId(R.styleable.RoundProgressBar_rpbSrc, 0);
		max = ta.getInt(R.styleable.RoundProgressBar_rpbMax, 100);
		src = BitmapFactory.decodeResource(getResources(), srcId);
		// The XML progress is taken as is, without the clamp that setProgress applies.
		progress = ta.getInt(R.styleable.RoundProgressBar_rpbRingProgress, 0);
		paint.setStyle(Paint.Style.STROKE);
		bgPaint = new Paint();
		bgPaint.setStyle(Paint.Style.FILL);
		bgPaint.setColor(color_center);

		ta.recycle();
	}

	static float dp2px(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return dp * scale;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int x = getWidth() / 2;
		int y = getHeight() / 2;

		// Subtracting half the stroke keeps the ring inside the view: a 100x80 view with a 6 px
		// stroke gives centre (50, 40) and radius 37.
		float radius = Math.min(x, y) - strokeWidth / 2;

		if (isSolid)
			canvas.drawCircle(x, y, radius, bgPaint);

		paint.setStrokeWidth(strokeWidth);
		paint.setColor(color1);
		canvas.drawCircle(x, y, radius, paint);

		paint.setColor(color2);
		// This rect bounds the circle, so the arc lies on it whatever the view's shape.
		rect.left = x - radius;
		rect.top = getHeight() / 2 - radius;
		rect.right = x + radius;
		rect.bottom = getHeight() / 2 + radius;
		if (isClockWise)
			canvas.drawArc(rect, 270, progress * 360 / max, false, paint);
		else
			// start at 270 degree, counter-clockwise
			canvas.drawArc(rect, 270, -progress * 360 / max, false, paint);
		// With no decodable bitmap, src is null and only the ring is drawn.
		if (src != null) {
			rect.left = x - (src.getWidth() / 2);
			rect.right = x + (src.getWidth() / 2);
			rect.top = y - (src.getHeight() / 2);
			rect.bottom = y + (src.getHeight() / 2);
			// The rect is reused here for the bitmap, so it no longer holds the arc bounds after
			// this point.
			canvas.drawBitmap(src, null, rect, paint);
		}
	}

	public void setMax(int max) {
		// Only positive values are accepted; zero or a negative value throws and leaves max
		// unchanged.
		if (max > 0)
			this.max = max;
		else
			throw new IllegalArgumentException("max must > 0");
	}

	public void setProgress(int p) {
		// Values above max are clamped: with max 100, setProgress(150) stores 100, and any
		// negative value throws before invalidate.
		if (p >= 0)
			progress = p > max ? max : p;
		else
			throw new IllegalArgumentException("invalid progress");
		invalidate();
	}

	public void setRoundColor(int color) {
		color1 = color;
		invalidate();
	}

	public void setRoundProgressColor(int color) {
		color2 = color;
		invalidate();
	}

	public void setRoundWidth(float width) {
		strokeWidth = width;
	}
}
