/*
 * Circular progress view that holds Max and Progress and shows either a text or a percentage.
 * setProgress clears the text so the percentage returns. setText(int) resets Progress to 0, while
 * setText(String) leaves Progress unchanged. Colours and text size come only from resources, not
 * from XML attributes. Max and Progress survive a save and restore through SavedState; mText is
 * not saved.
 */
package com.lt.box.book.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lt.box.R;

/**
 * Draws a full circle, a progress wedge from 12 o'clock, an inner disc over the centre, then
 * either mText or a percentage.
 */
public class ProgressView extends View {
    /**
     * The setters keep Max > 0 and 0 <= Progress <= Max, which keeps the divisions in onDraw
     * defined.
     */
    private int Max = 100;
    private int Progress = 0;

    private RectF mViewRect = new RectF();

    private Paint mCircle;
    private Paint circlePaint;
    private Paint progressPaint;
    private Paint textPaint;

    private String mText;
    /**
     * The inner disc covers 85 percent of the shorter side, so in a square view a ring 7.5 percent
     * of the side wide stays visible on each edge.
     */
    private float innerRatio = 0.85f;

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }

    public ProgressView(Context context) {
        // The constructors chain from one argument to two to three, ending with defStyle 0.
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initPaints(Context context) {
        int defaultCircleColor = ContextCompat.getColor(context, R.color.progress_default_circle_color);
        // Each colour and size is used exactly as read; no styled attributes exist here, so
        // changing the look means changing these resources.
        int CircleColor = defaultCircleColor;//展示的颜色
        int defaultProgressColor = ContextCompat.getColor(context, R.color.theme_color);
        int progressColor = defaultProgressColor; //进度的颜色
        int defaultBgColor = ContextCompat.getColor(context, R.color.progress_default_bg_color);
        int bgColor = defaultBgColor; //中心圆的颜色
        int defaultTextSize = context.getResources().getDimensionPixelSize(R.dimen.download_progress_text_size);
        int textSize = defaultTextSize;

        //////////////////////////mCircle paint
        mCircle = new Paint();
        mCircle.setColor(bgColor);
        mCircle.setAntiAlias(true);
        /////////////////////////

        ////////////////////////Circle paint
        circlePaint = new Paint();
        circlePaint.setColor(CircleColor);
        circlePaint.setAntiAlias(true);
        ////////////////////////

        ////////////////////////progress paint
        progressPaint = new Paint();
        progressPaint.setColor(progressColor);
        progressPaint.setAntiAlias(true);
        ////////////////////////

        textPaint = new Paint();
        textPaint.setColor(progressColor);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The circle and wedge fill the full bounds, so in a non-square view they become ellipses,
        // while the inner disc stays round and is sized from the shorter side.
        mViewRect.set(0, 0, getWidth(), getHeight());
        canvas.drawArc(mViewRect, 0, 360, true, circlePaint);//整圆
        // The sweep uses integer math: Progress 1 with Max 7 gives 360 / 7, truncated to 51 degrees.
        canvas.drawArc(mViewRect, -90, 360 * Progress / Max, true, progressPaint);//进度

        float diameter = Math.min(getWidth(), getHeight()) * innerRatio;
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, diameter / 2, mCircle);

        if (!TextUtils.isEmpty(mText)) {
            Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
            // The baseline centres the text box vertically, with the arithmetic done in ints.
            // Example: height 100, top -30, bottom 8 gives (100 - 8 - 30) / 2 + 30 = 61, so the
            // glyphs span 31 to 69 and are centred on 50.
            float baseline = (getHeight() - fontMetricsInt.bottom + fontMetricsInt.top) / 2 - fontMetricsInt.top;
            canvas.drawText(mText, getWidth() / 2, baseline, textPaint);
        } else {
            Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
            float baseline = (getHeight() - fontMetricsInt.bottom + fontMetricsInt.top) / 2 - fontMetricsInt.top;
            // The percentage also truncates: Progress 1 of Max 3 shows 33%.
            canvas.drawText(String.valueOf(100 * Progress / Max) + "%", getWidth() / 2, baseline, textPaint);
        }
    }

    @Override public void onRestoreInstanceState(Parcelable state) {
        // A state from another source, such as the plain View state, goes straight to super.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Restored values are assigned directly, with no setter checks and no invalidate call.
        Max = ss.Max;
        Progress = ss.Progress;
    }

    @Override public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // When saving is disabled, only the superclass state is returned and Max and Progress are
        // not kept.
        if (isSaveEnabled()) {
            SavedState ss = new SavedState(superState);
            ss.Max = Max;
            ss.Progress = Progress;
            return ss;
        } else {
            return superState;
        }
    }

    /**
     * set the max progress, it greater than 0
     *
     * @param max int
     */
    public void setMax(int max) {
        // Max is checked against the current Progress, so lowering both needs setProgress first.
        // Example: with Progress 50, setMax(40) throws, but setProgress(30) followed by setMax(40)
        // works.
        if (max <= 0 || max < Progress) {
            throw new IllegalArgumentException(String.format("Max (%d) must be > 0 and >= %d", max, Progress));
        }
        this.Max = max;
        invalidate();
    }

    /**
     * set the current progress of view, it greater or equals then 0. and it is lee then(<=) max.
     *
     * @param progress int
     */
    public void setProgress(int progress) {
        if (progress > Max || progress < 0) {
            throw new IllegalArgumentException(
                    String.format("Progress (%d) must be between %d and %d", progress, 0, Max));
        }
        // Clearing mText makes onDraw fall back to the percentage.
        mText = null;
        this.Progress = progress;
        invalidate();
    }

    /**
     * set text in the circle progress view with a resource id.
     *
     * @param resId int
     */
    public void setText(int resId) {
        // Progress goes to 0 so that the wedge disappears while the resource text shows.
        this.Progress = 0;
        this.mText = getContext().getString(resId);
        invalidate();
    }

    /**
     * set text in the circle progress view with a string object.
     *
     * @param text String
     */
    public void setText(String text) {
        // Unlike the resource overload, this keeps the current Progress, so the wedge stays under
        // the text.
        this.mText = text;
        invalidate();
    }

    /**
     * writeToParcel and the Parcel constructor must handle Max and Progress in the same order.
     */
    public static class SavedState extends BaseSavedState {
        private int Max;
        private int Progress;

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            // CREATOR is the factory Android's Parcelable machinery uses to rebuild SavedState
            // from a Parcel.
            @Override public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private SavedState(Parcel in) {
            super(in);
            Max = in.readInt();
            Progress = in.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(Max);
            out.writeInt(Progress);
        }
    }
}
