/*
 * Shows a grade picker as a panel inside the host activity's own layout, sliding it down over a
 * fading cover and sliding it back up on dismiss. The grid shows two adapter items per row, and
 * each item offers up to two sections as tappable cells. Tapping a cell highlights it, remembers
 * it and enables the confirm button. Confirm stores the chosen section's first item name and path
 * in private preferences, then opens either the publisher list or the online book list, depending
 * on the flag passed to the last show call. Teardown runs when the cover's fade-out ends, and
 * dismiss is ignored for 500 ms after show.
 */
package com.lt.box.book.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lt.box.R;
import com.lt.box.book.bean.GradeListNew;
import com.lt.box.book.view.CustomToolbar;
import com.lt.box.comm.utils.MD5;
import com.lt.box.comm.utils.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates no views of its own: every view it drives is looked up once, in the constructor, from
 * the activity's layout.
 */
public class GradeListWindow {

    private static final String tag = "GradeListWindow";
    private BookMainActivity mActivity;
    /**
     * Minimum time in milliseconds between show and an accepted dismiss; the slide animations run
     * 100 ms shorter than this, at 400 ms.
     */
    private final long mOpenCloseDuration = 500;
    private long mOpenTimeMillis;//打开时间

    private View mGradeListView;
    private TranslateAnimation outAnim, inAnim;
    private GradeListAdapter gradeListAdapter;
    /**
     * The same list instance is handed to the adapter, so setData replaces both references
     * together.
     */
    private List<GradeListNew.SectionsBean> mGradeListData = new ArrayList<GradeListNew.SectionsBean>();

    private CustomToolbar gradeListToolbar;
    private ImageView mainBg, popupImageBg;
    private GradeListNew.SectionsBean.SectionBean selectedSection;//已选择年级
    private RecyclerView mGradeRecyclerView;
    private Button confirmBtn;

    private View mNetCheckTipView, mListContentView;
    private boolean isShowOnlineClick;//是否显示在线列表按钮被点击

    /**
     * Written in the constructor from the display metrics and only logged in this class.
     */
    static private int WindowDPI = 0;

    private AlphaAnimation alphaAnimation_in, alphaAnimation_out;

    /**
     * True from show until a dismiss call passes its timing check, not until the close animation
     * finishes.
     */
    private boolean visibility = false;

    /**
     * The activity's layout must already contain the grade panel, its toolbar and the cover view,
     * because every lookup here dereferences its result right away.
     */
    public GradeListWindow(BookMainActivity activity) {
        mActivity = activity;


        final DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowDPI = dm.densityDpi;
        Log.e("DPI", String.valueOf(WindowDPI));
        mGradeListView = activity.findViewById(R.id.book_main_grade_content);
        mNetCheckTipView = mGradeListView.findViewById(R.id.book_grade_net_check);
        mListContentView = mGradeListView.findViewById(R.id.book_grade_list);
        gradeListToolbar = activity.findViewById(R.id.book_grade_toolbar);
        gradeListToolbar.setBackBtnEvent(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // 600 ms fade for the cover. The background tap target only becomes visible when the fade
        // ends, so it cannot catch taps while the panel is still arriving.
        alphaAnimation_in = new AlphaAnimation(0, 1);
        alphaAnimation_in.setDuration(600);
        alphaAnimation_in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                popupImageBg.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // 200 ms fade-out on the cover. Its end listener, not the slide-out's, does the teardown:
        // main toolbar back, cover and panel hidden, confirm disabled, cell highlights cleared.
        alphaAnimation_out = new AlphaAnimation(1, 0);
        alphaAnimation_out.setDuration(200);
        alphaAnimation_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mActivity.mMainToolbar.setVisibility(View.VISIBLE);
                mainBg.setVisibility(View.GONE);
                mGradeListView.setVisibility(View.GONE);
                confirmBtn.setEnabled(false);
                resetBackground(activity);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Moves the panel from 3000 px above its place down into position; its listener does
        // nothing.
        inAnim = new TranslateAnimation(0, 0, -3000, 0);
        inAnim.setDuration(mOpenCloseDuration - 100);
        inAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Reverse of inAnim, moving the panel 3000 px up; it also has an empty listener.
        outAnim = new TranslateAnimation(0, 0, 0, -3000);
        outAnim.setDuration(mOpenCloseDuration - 100);
        outAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        mainBg = activity.findViewById(R.id.book_main_cover);
        popupImageBg = mGradeListView.findViewById(R.id.book_gradeList_background);
        // Tapping the background behind the list dismisses it, like the toolbar's back button, and
        // goes through the same timing guard.
        popupImageBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        confirmBtn = mGradeListView.findViewById(R.id.book_gradeList_confirmBtn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until a cell has been tapped; the button is also kept disabled
                // until then.
                if (selectedSection != null) {
                    if (!isShowOnlineClick) {
                        // A failure while writing preferences is only printed, and navigation to
                        // the publisher list still follows.
                        try {
                            SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getString(R.string.preference_data),
                                    Context.MODE_PRIVATE).edit();
                            // Only the first item of the chosen section is used. The keys are the
                            // MD5.getMD5 results of string resources, not the resource strings
                            // themselves.
                            editor.putString(MD5.getMD5(activity.getString(R.string.grade_name)), selectedSection.getItem().get(0).getItemname());
                            editor.putString(MD5.getMD5(activity.getString(R.string.book_path)), selectedSection.getItem().get(0).getPath());
                            Log.d("Book Path", selectedSection.getItem().get(0).getPath());
                            // commit writes synchronously, so both values are stored before the
                            // next activity is started.
                            editor.commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Intent intent = new Intent();
                        intent.setClass(activity, PublisherListActivity.class);
                        // The first item's publisher names go to the publisher list as a String
                        // array extra, keyed by the publisher_list string resource.
                        List<String> publisherList = selectedSection.getItem().get(0).getPublisher();
                        String[] myPublisherList = publisherList.toArray(new String[publisherList.size()]);
                        for (int i = 0; i < myPublisherList.length; i++) {
                            Log.d("PublisherList", myPublisherList[i]);
                        }
                        intent.putExtra(activity.getString(R.string.publisher_list), myPublisherList);
                        activity.startActivity(intent);
                    } else {
                        // The online branch stores the same two values but starts its activity
                        // without extras.
                        try {
                            SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getString(R.string.preference_data),
                                    Context.MODE_PRIVATE).edit();
                            editor.putString(MD5.getMD5(activity.getString(R.string.grade_name)), selectedSection.getItem().get(0).getItemname());
                            editor.putString(MD5.getMD5(activity.getString(R.string.book_path)), selectedSection.getItem().get(0).getPath());
                            editor.commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent();
                        intent.setClass(activity, BookOnlineListActivity.class);
                        activity.startActivity(intent);
                    }
                }
            }
        });
        // Kept disabled until a cell is tapped; the fade-out's teardown disables it again.
        confirmBtn.setEnabled(false);

        // The 2 passed here must match the GridLayoutManager span count below, because the adapter
        // uses it to tell first-row and left-column items apart.
        gradeListAdapter = new GradeListAdapter(this, R.layout.layout_book_grade_item, 2);
        gradeListAdapter.setNewData(mGradeListData);
        mGradeRecyclerView = mGradeListView.findViewById(R.id.book_gradeList_recyclerview);
        mGradeRecyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
        mGradeRecyclerView.setAdapter(gradeListAdapter);
    }

    /**
     * Static, so it reaches the window through an explicit reference and writes the window's
     * selectedSection and confirmBtn directly.
     */
    private static class GradeListAdapter extends BaseQuickAdapter<GradeListNew.SectionsBean, BaseViewHolder> {
        private GradeListWindow mWindow;
        private int mLineCount;//当前列表有几列

        public GradeListAdapter(GradeListWindow window, int layoutResId, int lineCount) {
            super(layoutResId);
            mLineCount = lineCount;
            mWindow = window;
        }

        /**
         * Click listeners are set again on every bind and capture this bind's item, so a recycled
         * view never acts on the item it showed earlier.
         */
        @Override
        protected void convert(BaseViewHolder helper, final GradeListNew.SectionsBean gradeItem) {
            if (gradeItem != null) {
                Log.e("section", gradeItem.sectionname);
                final TextView section1 = helper.getView(R.id.item_name_1);
                section1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // All visible highlights are cleared before the tapped cell is painted, so
                        // at most one on-screen cell appears selected.
                        mWindow.resetBackground(mContext);
                        mWindow.confirmBtn.setEnabled(true);
                        mWindow.selectedSection = gradeItem.getSection().get(0);
                        v.setBackgroundColor(mContext.getResources().getColor(R.color.dark_grey));
                    }
                });
                final TextView section2 = helper.getView(R.id.item_name_2);
                section2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWindow.resetBackground(mContext);
                        mWindow.confirmBtn.setEnabled(true);
                        // Index 1 exists here: section2 is only visible when the item has more
                        // than one section.
                        mWindow.selectedSection = gradeItem.getSection().get(1);
                        v.setBackgroundColor(mContext.getResources().getColor(R.color.dark_grey));
                    }
                });
                // Each row holds up to two sections. When there is only one, the second cell is
                // made INVISIBLE rather than GONE, so it still keeps its half of the row; a row with
                // two shows it again, as its view may be one recycled from a one-section row.
                if (gradeItem.getSection().size() > 0) {
                    if (gradeItem.getSection().size() > 1) {
                        setGradeText(section1, gradeItem.getSection().get(0).getItem().get(0).getItemname());
                        setGradeText(section2, gradeItem.getSection().get(1).getItem().get(0).getItemname());
                        section2.setVisibility(View.VISIBLE);
                    } else {
                        setGradeText(section1, gradeItem.getSection().get(0).getItem().get(0).getItemname());
                        section2.setVisibility(View.INVISIBLE);
                    }
                }
                // With mLineCount 2, positions 0 and 1 form the first row and hide the top
                // separator, while position 2 and later show it. Even positions (0, 2, ...) are in
                // the left column and show the vertical separator, and odd ones hide it.
                if (helper.getAdapterPosition() < mLineCount)
                    helper.setVisible(R.id.item_separator_horizontal, false);
                else helper.setVisible(R.id.item_separator_horizontal, true);
                if (helper.getAdapterPosition() % mLineCount == 0)
                    helper.setVisible(R.id.item_separator_vertical, true);
                else helper.setVisible(R.id.item_separator_vertical, false);
            }
        }

        /**
         * Names of four characters or fewer are shown plain. For longer ones, the last three
         * characters are grey at 11 dp and the rest is 11.5 dp. For a six-character name,
         * suffixStart is 3, characters 0–2 get 11.5 dp and characters 3–5 get grey at 11 dp.
         */
        private void setGradeText(TextView textView, String gradeName) {
            int len = gradeName.length();
            SpannableStringBuilder ssb = new SpannableStringBuilder(gradeName);
            if (len > 4) {
                int suffixStart = len - 3;
                int color = mContext.getResources().getColor(R.color.deep_grey);

                ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
                ssb.setSpan(colorSpan, suffixStart, len, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                ssb.setSpan(new AbsoluteSizeSpan(Tools.dp2px(mContext, 11.5f)), 0, suffixStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new AbsoluteSizeSpan(Tools.dp2px(mContext, 11f)), suffixStart, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textView.setText(ssb);

        }

        /**
         * Multiplies dp by the screen density and rounds by adding 0.5 before truncating. For 11
         * dp at density 1.5 that is 16.5 + 0.5 = 17.0, giving 17 px.
         */
        public static int dp2px(Context context, float dp) {
            int result = (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
            return result;
        }
    }

    /**
     * findViewByPosition only returns views that are currently laid out; positions that are off
     * screen give null and are skipped.
     */
    private void resetBackground(Context context) {
        int childCount = gradeListAdapter.getItemCount();
        for (int i = 0; i < childCount; i++) {
            View view = mGradeRecyclerView.getLayoutManager().findViewByPosition(i);
            if (view != null) {
                view.findViewById(R.id.item_name_1).setBackgroundColor(context.getResources().getColor(R.color.white));
                view.findViewById(R.id.item_name_2).setBackgroundColor(context.getResources().getColor(R.color.white));
            }
        }
    }

    /**
     * Turns false as soon as an accepted dismiss starts, while the close animation is still
     * running.
     */
    public boolean isVisibility() {
        return visibility;
    }

    /**
     * Ignored unless shown and more than 500 ms have passed since show. For example, if shown at t
     * = 1000, a tap at 1400 gives 400 and is ignored, while one at 1600 gives 600 and closes the
     * panel.
     */
    public void dismiss() {
        long t = System.currentTimeMillis();
        if (visibility && (t - mOpenTimeMillis) > mOpenCloseDuration) {
            visibility = false;

            mainBg.startAnimation(alphaAnimation_out);
            mGradeListView.startAnimation(outAnim);
        }
    }

    /**
     * The flag chooses where confirm leads. The list is shown only when Tools.checkNetConnect
     * passes and data is present; otherwise the network tip is shown instead.
     */
    public void show(boolean isOnlineListBtnClick) {
        visibility = true;
        mOpenTimeMillis = System.currentTimeMillis();

        isShowOnlineClick = isOnlineListBtnClick;
        if (Tools.checkNetConnect(mActivity) && mGradeListData.size() >= 1) {
            mNetCheckTipView.setVisibility(View.GONE);
            mListContentView.setVisibility(View.VISIBLE);
        } else {
            mNetCheckTipView.setVisibility(View.VISIBLE);
            mListContentView.setVisibility(View.GONE);
        }

        mActivity.mMainToolbar.setVisibility(View.GONE);
        mainBg.setVisibility(View.VISIBLE);
        mainBg.startAnimation(alphaAnimation_in);
        mGradeListView.setVisibility(View.VISIBLE);
        mGradeListView.startAnimation(inAnim);

    }

    /**
     * A null list is ignored and the current data is kept; otherwise the adapter switches to the
     * given list instance.
     */
    public void setData(List<GradeListNew.SectionsBean> gradeListData) {
        if (gradeListData != null) {
            mGradeListData = gradeListData;
            gradeListAdapter.setNewData(mGradeListData);
            gradeListAdapter.notifyDataSetChanged();
        }
    }
}
