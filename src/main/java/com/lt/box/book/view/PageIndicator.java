/*
 * Row of dots that marks the current page of a ViewPager or of a snapping RecyclerView. Either
 * setViewPager overload stores the source, reads its adapter's item count once and requests
 * layout. Measuring then sizes the view to fit that many dots plus padding. The current index
 * arrives through onPageSelected: the ViewPager calls it directly, and the RecyclerView path calls
 * it when scrolling goes idle. Each change redraws, with the current dot in currentColor and every
 * other dot in normalColor.
 */
package com.lt.box.book.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.viewpager.widget.ViewPager;

import com.lt.box.R;

public class PageIndicator extends View implements ViewPager.OnPageChangeListener, View.OnAttachStateChangeListener {

	private float dotRadius, dotGap;
	private int normalColor, currentColor;
	private Paint paint;
	private int pageCt, index;
	private boolean attached;
	private ViewPager viewPager;
	private RecyclerView mRecyclerView;
	private RecyclerView.LayoutManager mRecyclerLayoutManager;

	public PageIndicator(Context context) {
		this(context, null, 0);
	}

	public PageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Density is truncated to an int, so the defaults scale by whole units: at density 2.75
		// the factor is 2, giving a radius of 6 px and a gap of 24 px.
		int defDimen = (int) context.getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator, defStyle, 0);
		dotRadius = a.getDimensionPixelSize(R.styleable.PageIndicator_piDotRadius, defDimen * 3);
		dotGap = a.getDimensionPixelSize(R.styleable.PageIndicator_piDotGap, defDimen * 12);
		normalColor = a.getColor(R.styleable.PageIndicator_piNormalColor, Color.GRAY);
		currentColor = a.getColor(R.styleable.PageIndicator_piCurrentColor, Color.BLACK);
		a.recycle();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		addOnAttachStateChangeListener(this);
	}

	private int getDesiredHeight() {
		return (int) (getPaddingTop() + dotRadius * 2 + getPaddingBottom());
	}

	private int getDesiredWidth() {
		return getPaddingLeft() + getRequiredWidth() + getPaddingRight();
	}

	private int getRequiredWidth() {
		// Example: 5 pages with radius 3 and gap 12 give 5*6 + 4*12 = 78. With 0 pages the result
		// is minus one gap.
		return (int) (pageCt * dotRadius * 2 + (pageCt - 1) * dotGap);
	}

	private void setPageCount(int pageCt) {
		this.pageCt = pageCt;
		requestLayout();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// An empty count skips drawing only while a ViewPager is set; otherwise the loop below
		// simply runs zero times.
		if (viewPager != null && pageCt == 0)
			return;
		for (int i = 0; i < pageCt; i++) {
			if (i == index)
				paint.setColor(currentColor);
			else
				paint.setColor(normalColor);
			// Centres step by one diameter plus one gap from the left padding and sit at
			// mid-height, and each dot is drawn at 80 percent of dotRadius, smaller than the space
			// measured for it.
			canvas.drawCircle(getPaddingLeft() + dotRadius + i * (dotRadius * 2 + dotGap), getHeight() / 2,
					dotRadius * 0.8f, paint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getMeasuredLength(widthMeasureSpec, true), getMeasuredLength(heightMeasureSpec, false));
	}

	private int getMeasuredLength(int measureSpec, boolean horizontal) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		// EXACTLY returns the parent's size, AT_MOST caps the desired size at the spec size, and
		// UNSPECIFIED returns the desired size unchanged.
		if (specMode == MeasureSpec.EXACTLY) {
			return specSize;
		}
		int ret = horizontal ? getDesiredWidth() : getDesiredHeight();
		if (specMode == MeasureSpec.AT_MOST) {
			ret = Math.min(ret, specSize);
		}
		return ret;
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int index) {
		this.index = index;
		invalidate();
	}

	@Override
	public void onViewAttachedToWindow(View v) {
		attached = true;
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
		attached = false;
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		viewPager.addOnPageChangeListener(this);
		// The ViewPager must already have an adapter; its count is read only here, so the dot
		// count stays fixed after this call.
		setPageCount(this.viewPager.getAdapter().getCount());
		this.viewPager.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
			}
		});
		invalidate();
	}

	public void setViewPager(RecyclerView mRecyclerView, SnapHelper snapHelper) {
		this.mRecyclerView = mRecyclerView;
		this.mRecyclerLayoutManager = mRecyclerView.getLayoutManager();
		// The RecyclerView needs its layout manager and adapter set before this call; the manager
		// is captured now and reused in the scroll callback.
		setPageCount(this.mRecyclerView.getAdapter().getItemCount());

		this.mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// The index is read only once scrolling settles, so the highlighted dot moves
				// after the snap completes, not during the drag.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					View centerView = snapHelper.findSnapView(mRecyclerLayoutManager);
					int pos = recyclerView.getChildAdapterPosition(centerView); // 得到当前显示的位置
					onPageSelected(pos);
				}
			}

		});
	}
}
