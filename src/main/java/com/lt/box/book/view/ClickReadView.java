/*
 * Draws reading overlays on top of a zoomable page image: outlines of every touch area, per-area
 * score boxes with icons, a sliding highlight for the area being read, a repeat-reading start area
 * and follow-read score badges. Track edges are multiplied by the width and height given to
 * setSize, and the area and score setters return early while either is zero, so setSize must come
 * first. Those setters only change the flags, the type mode and the rectangles, then invalidate.
 * onDraw reads that state and paints under the image matrix. The highlight moves through an
 * ObjectAnimator that repeatedly calls setRectPosition.
 */
package com.lt.box.book.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.core.content.ContextCompat;

import com.lt.box.R;
import com.lt.box.book.bean.BookJson.TrackInfo;
import com.lt.box.book.bean.TrackScoreInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class ClickReadView extends PhotoView {


    /**
     * Shared by all instances; the highlight slows down as it reaches its target.
     */
    private static final Interpolator interpolator = new DecelerateInterpolator();
    private boolean isShowClickArea;
    private boolean isShowTrackScore;
    /**
     * Touch areas outlined while showClickArea(true) is on; onDraw reads this list on every frame
     * with that flag set.
     */
    ArrayList<TrackInfo> infos;

    String tag = "ClickReadView";
    /**
     * Entries drawn by the score overlay and in follow-read mode (type 3); replaced only when a
     * non-empty list is passed in.
     */
    List<TrackScoreInfo> scoreList = new ArrayList<>();
    Hashtable<String, TrackScoreInfo> scoreInfos = new Hashtable<>();
    /**
     * 当前矩形坐标
     */
    private RectF currentRect = new RectF();
    /**
     * 开始坐标
     */
    private RectF startRect = new RectF();
    /**
     * 最终坐标
     */
    private RectF targetRect = new RectF();

    /**
     * Repeat-reading start area, already scaled to pixels, drawn only in type 2.
     */
    private RectF mRepeatStartRect = new RectF();
    /**
     * Reused for each entry while the score overlay is drawn.
     */
    private RectF mTrackScoreRect = new RectF();

    /**
     * 动画
     */
    private ObjectAnimator animator;

    /**
     * 类型
     */
    int type = 0;
    /**
     * 每个点的标记
     */
    public int index = -1;

    /**
     * Colors from resources: 1 for the highlight, 2 for the touch-area outlines, 3 for the repeat
     * start area.
     */
    int clickcolor1;
    int clickcolor2;
    int clickcolor3;
    int clickcolor4;
    /**
     * Corner radius in pixels for every rounded rectangle drawn here.
     */
    float radius;

    /**
     * Radius of the follow-read badge circle, also used as its text size.
     */
    float mScoreCircleRadius;
    /**
     * Page size that scales the track coordinates; set only by setSize.
     */
    int width;
    int height;
    /**
     * Shared paint. Each step sets the color before the alpha, because setColor replaces the
     * alpha.
     */
    Paint paint;

    public ClickReadView(Context context) {
        this(context, null);
    }

    public ClickReadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickReadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        clickcolor1 = ContextCompat.getColor(context, R.color.click_read_color);
        clickcolor2 = ContextCompat.getColor(context, R.color.click_read_color2);
        clickcolor3 = ContextCompat.getColor(context, R.color.click_read_color3);
        clickcolor4 = ContextCompat.getColor(context, R.color.click_read_color4);
        radius = 6;
        mScoreCircleRadius = 20;
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(4);
    }

    /**
     * Stores the reference as given; set it before turning the click-area outline on.
     */
    public void setTrackInfo(ArrayList<TrackInfo> infos) {
        this.infos = infos;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * 设置click 区域
     *
     * @param trackInfo
     */
    public void setClickRead(TrackInfo trackInfo) {
        if (width == 0 || height == 0)
            return;
        if (trackInfo == null)
            return;
        // Only tracks with an empty extend_type get the highlight; for any other track, type and
        // the highlight stay as they were.
        if (TextUtils.isEmpty(trackInfo.extend_type)) {
            type = 1;
            setClickLine(trackInfo);
        }
    }

    /**
     * 设置重复阅读的开始区域
     *
     * @param trackInfo
     */
    public void setRepeatStartArea(TrackInfo trackInfo) {
        if (width == 0 || height == 0)
            return;
        if (trackInfo == null)
            return;
        // This replaces any type 1 or type 3 drawing, since onDraw paints only one type mode per
        // frame.
        type = 2;
        // Example: track_left 0.25 with width 800 gives a left edge of 200 pixels.
        mRepeatStartRect.set(new RectF(trackInfo.track_left * width, trackInfo.track_top * height, trackInfo.track_right * width, trackInfo.track_bottom * height));
        invalidate();
    }

    /**
     * 显示依依点读的分数条
     *
     * @param scoreList
     */
    public void showTrackScore(List<TrackScoreInfo> scoreList) {
        if (width == 0 || height == 0)
            return;
        if (scoreList == null) {
            return;
        }
        // The flag is set even for an empty list; scoreList is then not replaced, and the previous
        // entries are drawn again.
        isShowTrackScore = true;
        if (scoreList.size() > 0) {
            this.scoreList = scoreList;
            invalidate();
        }
        invalidate();

    }

    /**
     * 显示跟读结果
     *
     * @param scoreList
     */
    public void showFollowReadResults(List<TrackScoreInfo> scoreList) {
        if(width==0||height==0)
            return;
        if (scoreList == null) {
            return;
        }
        // Turning the score overlay off stops the same entries from being drawn both with icons
        // and as badges. With an empty list, only the overlay is hidden and type is left as it
        // was.
        isShowTrackScore = false;
        if (scoreList.size() > 0) {
            type = 3;
            this.scoreList = scoreList;
            invalidate();
        }
    }

    /**
     * 设置点读区域
     *
     * @param mclickInfo
     */
    private void setClickLine(TrackInfo mclickInfo) {
        // 如果点读区域有动画在执行,移除之前动画
        if (animator != null && animator.isStarted()) {
            // Listeners are removed first, so the cancel does not reach them.
            animator.removeAllListeners();
            animator.cancel();
        }
        // The slide starts from the previous target, not from currentRect. An interrupted slide
        // therefore restarts from where it was heading.
        startRect.set(targetRect);
        targetRect.set(new RectF(mclickInfo.track_left * width, mclickInfo.track_top * height, mclickInfo.track_right * width, mclickInfo.track_bottom * height));
        // 如果两个区域一样的话,不需要执行动画
        if (startRect.equals(targetRect)) {
            // A slide to this area that was cancelled above would leave the highlight part-way.
            currentRect.set(targetRect);
            invalidate();
            return;
        }
        // ObjectAnimator finds setRectPosition by this property name and feeds it eased fractions
        // from 0 to 1. That method must stay public and keep its name.
        animator = ObjectAnimator.ofFloat(this, "rectPosition", 0, 1);
        animator.setInterpolator(interpolator);
        // 播放时间
        animator.setDuration(300);
        animator.start();
    }

    /**
     * 设置动画参数
     *
     * @param fraction
     */
    public void setRectPosition(float fraction) {
        // Each edge is blended on its own. Example: start left 100, target left 300 and fraction
        // 0.5 give 200.
        currentRect.left = startRect.left + (targetRect.left - startRect.left) * fraction;
        currentRect.top = startRect.top + (targetRect.top - startRect.top) * fraction;
        currentRect.right = startRect.right + (targetRect.right - startRect.right) * fraction;
        currentRect.bottom = startRect.bottom + (targetRect.bottom - startRect.bottom) * fraction;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Overlay scaling does not follow this callback; width and height change only through
        // setSize.
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * 消除点阅分数条
     */
    public void cleanScoreLine() {
        // Hides the score overlay but keeps scoreList, so a later showTrackScore with an empty
        // list brings the old entries back.
        isShowTrackScore = false;
        scoreInfos.clear();
        invalidate();
    }

    /**
     * 消除点阅框
     */
    public void cleanClickLine() {
        // Clears only the highlight mode; the repeat start area and follow-read results stay
        // drawn.
        if (type == 1) {
            type = 0;
        }
        invalidate();
    }

    public void showClickArea(boolean isShowClickArea) {
        this.isShowClickArea = isShowClickArea;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first, so every overlay paints on top of it.
        super.onDraw(canvas);
        paint.setColor(Color.BLACK);
        // 获取控件当前的矩阵model
        canvas.save();
        // Drawing in image coordinates makes the overlays zoom and pan with the photo. The restore
        // at the end undoes this for later drawing.
        canvas.concat(getImageMatrix());

        if (isShowClickArea) {
            for (int i = 0; i < infos.size(); i++) {
                TrackInfo trackInfo = infos.get(i);
                RectF rectF = new RectF();
                paint.setColor(clickcolor2);
                paint.setStyle(Paint.Style.STROKE);
                // Alpha 100 of 255 makes the outlines roughly 40 percent opaque.
                paint.setAlpha(100);
                rectF.set(new RectF(trackInfo.track_left * width, trackInfo.track_top * height,
                        trackInfo.track_right * width, trackInfo.track_bottom * height));
                canvas.drawRoundRect(rectF, radius, radius, paint);
            }
        }

        //获取评分框坐标
        if (isShowTrackScore) {

            for (int j = 0; j < scoreList.size(); j++) {
                TrackScoreInfo scoreInfo = scoreList.get(j);
                TrackInfo trackInfo = scoreInfo.trackInfo;
                // The score is truncated: 79.9 becomes 79 and falls in the middle band.
                int score = (int) scoreInfo.score;
                int color = getResources().getColor(getColorIdByScore(score));
                mTrackScoreRect.set(new RectF(trackInfo.track_left * width, trackInfo.track_top * height,
                        trackInfo.track_right * width, trackInfo.track_bottom * height));
                //画框
                paint.setColor(color);
                paint.setStyle(Paint.Style.FILL);
                // A faint fill first, then the same rectangle stroked fully opaque in the same
                // color.
                paint.setAlpha(40);
                canvas.drawRoundRect(mTrackScoreRect, radius, radius, paint);
                //画边框
                paint.setStyle(Paint.Style.STROKE);
                paint.setAlpha(255);
                canvas.drawRoundRect(mTrackScoreRect, radius, radius, paint);

                //画分数图标
                Drawable drawable = getResources().getDrawable(getDrawableIdByScore(score));
                // The icon is a 40-pixel square that straddles the box's top-right corner,
                // starting 5 pixels up and left of it.
                drawable.setBounds((int) mTrackScoreRect.right - 5, (int) mTrackScoreRect.top - 5, (int) mTrackScoreRect.right + 35, (int) mTrackScoreRect.top + 35);
                drawable.draw(canvas);

            }
        }

        //依依点读
        if (type == 1) {
            // Exactly one type mode is drawn per frame, above the outlines and the score overlay.
            paint.setColor(clickcolor1);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(40);
            canvas.drawRoundRect(currentRect, radius, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAlpha(255);
            canvas.drawRoundRect(currentRect, radius, radius, paint);
        }

        //重复阅读滑动开始区域
        else if (type == 2) {
            paint.setColor(clickcolor3);
            paint.setStyle(Paint.Style.FILL);
            // The repeat start area is filled only, with no border.
            paint.setAlpha(80);
            canvas.drawRoundRect(mRepeatStartRect, radius, radius, paint);

        }
        //跟读结果
        else if (type == 3) {

            for (int j = 0; j < scoreList.size(); j++) {
                TrackInfo trackInfo = scoreList.get(j).trackInfo;
                // Entries whose track_txt is empty get neither a box nor a badge.
                if (!TextUtils.isEmpty(trackInfo.track_txt)) {
                    RectF rectF = new RectF();
                    rectF.set(new RectF(trackInfo.track_left * width, trackInfo.track_top * height,
                            trackInfo.track_right * width, trackInfo.track_bottom * height));
                    int score = (int) scoreList.get(j).score;
                    int color = getResources().getColor(getColorIdByScore(score));

                    //画框
                    paint.setColor(color);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setAlpha(40);
                    canvas.drawRoundRect(rectF, radius, radius, paint);
                    //画边框
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setAlpha(255);
                    canvas.drawRoundRect(rectF, radius, radius, paint);

                    //画评分
                    float y = rectF.top;
                    // The badge is centred on the box's top-right corner: a white disc, a colored
                    // ring, then the score.
                    float x = rectF.right;
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.WHITE);
                    canvas.drawCircle(x, y, mScoreCircleRadius, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(color);
                    canvas.drawCircle(x, y, mScoreCircleRadius, paint);
                    paint.setTextSize(mScoreCircleRadius);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(color);
                    String text = String.valueOf(score);
                    float dWidth = paint.measureText(text);
                    // Subtracting half of descent plus ascent centres the digits vertically on y,
                    // and half the measured width centres them on x.
                    canvas.drawText(text, x - dWidth / 2, y - ((paint.descent() + paint.ascent()) / 2), paint);

                }
            }
        }

        canvas.restore();
    }

    /**
     * Bands: 59 or less is red, including negatives; 60 to 79 is yellow; 80 and up is green.
     */
    private int getColorIdByScore(int score) {
        int colorId;
        if (score <= 59) {
            colorId = R.color.red;
        } else if (score <= 79) {
            colorId = R.color.yellow;
        } else {
            colorId = R.color.green;
        }
        return colorId;
    }

    /**
     * Uses the same bands as getColorIdByScore, so each icon matches its box color.
     */
    private int getDrawableIdByScore(int score) {
        int drawableId;
        if (score <= 59) {
            drawableId = R.mipmap.ic_score_low;
        } else if (score <= 79) {
            drawableId = R.mipmap.ic_score_medium;
        } else {
            drawableId = R.mipmap.ic_score_high;
        }
        return drawableId;
    }
}
