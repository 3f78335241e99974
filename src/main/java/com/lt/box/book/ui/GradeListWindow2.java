/*
 * Drives a grade-picker panel that drops down over BookMainActivity2's screen and saves the chosen
 * grade before moving on to the next screen. The constructor finds the panel, cover and button
 * views in the activity's layout and builds the fade and slide animations. setData fills a
 * two-column grid whose rows each hold up to two grade cells. show and dismiss play the animations
 * and switch the main toolbar off and on. Tapping a cell records selectedSection and enables the
 * confirm button. Confirm writes the grade name and book path to SharedPreferences and starts
 * either the publisher list or the online book list.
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

public class GradeListWindow2 {
    /**
     * Static, so every construction overwrites it with the current display's densityDpi; it is
     * only logged here.
     */
    private static int WindowDPI;
    private static final String tag = "GradeListWindow";
    /**
     * Minimum time in milliseconds between show and an accepted dismiss, so a tap that arrives
     * while the panel is still opening is ignored.
     */
    private final long mOpenCloseDuration = 500;
    /**
     * Set by each show call; picks which activity the confirm button opens.
     */
    private boolean isShowOnlineClick = false;
    private long mOpenTimeMillis;
    /**
     * True from show until an accepted dismiss; dismiss does nothing while it is false.
     */
    private boolean visibility = false;

    private BookMainActivity2 mActivity;
    private View mGradeListView;
    private View mNetCheckTipView;
    private View mListContentView;

    private ImageView mainBg;
    private ImageView popupImageBg;
    private Button confirmBtn;

    private RecyclerView mGradeRecyclerView;
    private GradeListAdapter gradeListAdapter;
    private CustomToolbar gradeListToolbar;
    /**
     * The adapter holds this same list; setData swaps in a new reference rather than copying into
     * it.
     */
    private List<GradeListNew.SectionsBean> mGradeListData = new ArrayList<>();

    /**
     * The grade cell last tapped, read by the confirm button; it stays null until a cell is
     * tapped.
     */
    private GradeListNew.SectionsBean.SectionBean selectedSection;

    private TranslateAnimation inAnim;
    private TranslateAnimation outAnim;

    private AlphaAnimation alphaAnimation_in;
    private AlphaAnimation alphaAnimation_out;

    /**
     * All views are looked up by id, so the activity's layout must already contain the grade
     * panel, toolbar and cover, or these lookups return null and later calls fail.
     */
    public GradeListWindow2(final BookMainActivity2 activity) {
        mActivity = activity;

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowDPI = metrics.densityDpi;
        Log.e("DPI", String.valueOf(WindowDPI));

        mGradeListView = activity.findViewById(R.id.book_main_grade_content);
        mNetCheckTipView = mGradeListView.findViewById(R.id.book_grade_net_check);
        mListContentView = mGradeListView.findViewById(R.id.book_grade_list);

        gradeListToolbar = activity.findViewById(R.id.book_grade_toolbar);
        gradeListToolbar.setBackBtnEvent(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // 600 ms fade-in of the cover. popupImageBg becomes visible only when it ends, so tapping
        // the backdrop to dismiss works only after the fade completes.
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
        // 200 ms fade-out of the cover. Its end listener, not dismiss itself, hides the panel,
        // restores the main toolbar, disables confirm and clears the cell highlights.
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
        // Slides the panel in from 3000 px above its place to its resting spot in 400 ms. The
        // large offset puts it off-screen on common screen heights.
        inAnim = new TranslateAnimation(0, 0, -3000, 0);
        inAnim.setDuration(400);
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
        // The reverse slide, 400 ms up by 3000 px, played together with the cover fade-out.
        outAnim = new TranslateAnimation(0, 0, 0, -3000);
        outAnim.setDuration(400);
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
        popupImageBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        confirmBtn = mGradeListView.findViewById(R.id.book_gradeList_confirmBtn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens until a cell is tapped, although the button is disabled until
                // then anyway.
                if (selectedSection != null) {
                    Intent intent = new Intent();

                    if (!isShowOnlineClick){
                        try {
                            // Both keys are passed through MD5.getMD5 before use. The values come
                            // from the first item of the selected section, so that section must
                            // hold at least one item.
                            SharedPreferences settings = activity.getSharedPreferences(activity.getString(R.string.preference_data), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString(MD5.getMD5(activity.getString(R.string.grade_name)), selectedSection.getItem().get(0).getItemname());
                            editor.putString(MD5.getMD5(activity.getString(R.string.book_path)), selectedSection.getItem().get(0).getPath());
                            Log.d("Book Path", selectedSection.getItem().get(0).getPath());
                            editor.commit();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }

                        intent.setClass(activity, PublisherListActivity.class);
                        List<String> publisherList = selectedSection.getItem().get(0).getPublisher();
                        String[] publisherArray = new String[publisherList.size()];
                        // Passing a presized array lets toArray fill it in place. Each publisher
                        // is then logged and the array is sent under the publisher_list string
                        // key.
                        publisherArray = publisherList.toArray(publisherArray);
                        for(int i=0; i<publisherArray.length; i++){
                            Log.d("PublisherList",publisherArray[i]);
                        }
                        intent.putExtra(activity.getString(R.string.publisher_list),publisherArray);
                        activity.startActivity(intent);


                    }
                    else{
                        try {
                            SharedPreferences settings = activity.getSharedPreferences(activity.getString(R.string.preference_data), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString(MD5.getMD5(activity.getString(R.string.grade_name)), selectedSection.getItem().get(0).getItemname());
                            editor.putString(MD5.getMD5(activity.getString(R.string.book_path)), selectedSection.getItem().get(0).getPath());
                            editor.commit();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        // Online path: the same preferences are saved, and BookOnlineListActivity
                        // is opened with no extras.
                        intent.setClass(activity, BookOnlineListActivity.class);
                        activity.startActivity(intent);
                    }
                }
            }
        });
        // Stays disabled until a grade cell is tapped.
        confirmBtn.setEnabled(false);

        // The 2 passed here is the adapter's column count for its separator logic, and it must
        // match the GridLayoutManager's span count below.
        gradeListAdapter = new GradeListAdapter(this, R.layout.layout_book_grade_item, 2);
        gradeListAdapter.setNewData(mGradeListData);

        mGradeRecyclerView = mGradeListView.findViewById(R.id.book_gradeList_recyclerview);
        mGradeRecyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
        mGradeRecyclerView.setAdapter(gradeListAdapter);
    }

    /**
     * Paints both cells of every row white, undoing the dark grey highlight. It is called before a
     * new cell is highlighted and after the panel closes.
     */
    private void resetBackground(Context context) {
        int count = gradeListAdapter.getItemCount();
        for(int i = 0; i < count; i++) {
            RecyclerView.LayoutManager layoutManager = mGradeRecyclerView.getLayoutManager();

            // findViewByPosition returns null for rows that are not laid out, for example when
            // they are scrolled off-screen, so those are skipped.
            View itemView = layoutManager.findViewByPosition(i);
            if(itemView != null) {
                TextView itemText1 = itemView.findViewById(R.id.item_name_1);
                itemText1.setBackgroundColor(context.getResources().getColor(R.color.white));

                TextView itemText2 = itemView.findViewById(R.id.item_name_2);
                itemText2.setBackgroundColor(context.getResources().getColor(R.color.white));
            }
        }
    }

    public boolean isVisibility() {
        return this.visibility;
    }

    /**
     * Binds one SectionsBean per grid position, showing up to two grade cells (item_name_1 and
     * item_name_2) and reaching back into the window to update the selection and the confirm
     * button.
     */
    private static class GradeListAdapter extends BaseQuickAdapter<GradeListNew.SectionsBean, BaseViewHolder> {
        private GradeListWindow2 mWindow;
        private int mLineCount;

        public GradeListAdapter(GradeListWindow2 window, int layoutResId, int lineCount) {
            super(layoutResId);

            mLineCount = lineCount;
            mWindow = window;
        }

        /**
         * Rebinds click listeners on every bind so they capture the current gradeItem. The left
         * cell selects section index 0 and the right cell selects index 1.
         */
        @Override
        protected void convert(BaseViewHolder helper, final GradeListNew.SectionsBean gradeItem) {
            if(gradeItem != null) {
                Log.e("section", gradeItem.sectionname);

                // set item name
                final TextView itemName1 = helper.getView(R.id.item_name_1);
                itemName1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clears all highlights first, so at most one cell shows dark grey at a
                        // time.
                        mWindow.resetBackground(mContext);
                        mWindow.confirmBtn.setEnabled(true);
                        mWindow.selectedSection = gradeItem.getSection().get(0);
                        view.setBackgroundColor(mContext.getResources().getColor(R.color.dark_grey));
                    }
                });
                final TextView itemName2 = helper.getView(R.id.item_name_2);
                itemName2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mWindow.resetBackground(mContext);
                        mWindow.confirmBtn.setEnabled(true);
                        mWindow.selectedSection = gradeItem.section.get(1);
                        view.setBackgroundColor(mContext.getResources().getColor(R.color.dark_grey));
                    }
                });

                // With two sections both cells get text. With one, the right cell is made
                // INVISIBLE, not GONE, so the row keeps its width. With none, the texts are left
                // untouched.
                if(gradeItem.section.size() > 0) {
                    // set bookname1 and bookname2 in grade item
                    if(gradeItem.section.size() > 1) {
                        setGradeText(itemName1, gradeItem.section.get(0).getItem().get(0).getItemname());
                        setGradeText(itemName2, gradeItem.section.get(1).getItem().get(0).getItemname());
                        itemName2.setVisibility(View.VISIBLE);
                    } else {
                        setGradeText(itemName1, gradeItem.section.get(0).getItem().get(0).getItemname());
                        itemName2.setVisibility(View.INVISIBLE);
                    }
                }

                // set horizontal separator
                if(helper.getAdapterPosition() < mLineCount) {
                    // The horizontal separator is hidden for positions below mLineCount. With 2
                    // columns, positions 0 and 1 (the first grid row) have no top line.
                    helper.setVisible(R.id.item_separator_horizontal, false);
                } else {
                    helper.setVisible(R.id.item_separator_horizontal, true);
                }
                // set vertical separator
                if(helper.getAdapterPosition() % mLineCount == 0) {
                    // Position % mLineCount == 0 marks the left column. With 2 columns, positions
                    // 0, 2 and 4 show the vertical separator.
                    helper.setVisible(R.id.item_separator_vertical, true);
                } else {
                    helper.setVisible(R.id.item_separator_vertical, false);
                }
            }
        }

        /**
         * For names longer than 4 characters, the last three characters become deep grey at 11 dp
         * and the rest become 11.5 dp. For example, a 7-character name gets 11.5 dp on indices 0
         * to 3 and grey 11 dp on 4 to 6. Names of 4 or fewer characters are set plain.
         */
        private void setGradeText(TextView textView, String gradeName) {
            int strLen = gradeName.length();
            SpannableStringBuilder ssb = new SpannableStringBuilder(gradeName);

            if(strLen > 4) {
                ssb.setSpan(
                        new ForegroundColorSpan(mContext.getResources().getColor(R.color.deep_grey)),
                        strLen - 3,
                        strLen,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                );
                ssb.setSpan(
                        new AbsoluteSizeSpan(Tools.dp2px(mContext, 11.5f)),
                        0,
                        strLen - 3,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                ssb.setSpan(
                        new AbsoluteSizeSpan(Tools.dp2px(mContext, 11.0f)),
                        strLen - 3,
                        strLen,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }

            textView.setText(ssb);
        }

        /**
         * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 11.5 dp at
         * density 3.0 gives 34.5 + 0.5, which becomes 35.
         */
        public static int dp2px(Context context, float dpValue) {
            float scale = context.getResources().getDisplayMetrics().density;
            return (int)(dpValue * scale + 0.5f);
        }
    }

    /**
     * Accepted only while visible and more than 500 ms after show. For example, show at t=1000 and
     * dismiss at t=1300 gives a duration of 300, so the call is ignored.
     */
    public void dismiss() {
        long duration = System.currentTimeMillis() - mOpenTimeMillis;
        if(visibility && duration > mOpenCloseDuration) {
            visibility = false;

            mainBg.startAnimation(alphaAnimation_out);
            mGradeListView.startAnimation(outAnim);
        }
    }

    /**
     * Resets the open timestamp used by dismiss. The cover is made visible before its fade starts
     * so the animation can be seen.
     */
    public void show(boolean isOnlineListBtnClick) {
        visibility = true;
        mOpenTimeMillis = System.currentTimeMillis();

        isShowOnlineClick = isOnlineListBtnClick;

        // The "check network" tip replaces the grid when Tools.checkNetConnect returns false or no
        // data has been set yet.
        if(!Tools.checkNetConnect(mActivity) || mGradeListData.size() < 1) {
            mNetCheckTipView.setVisibility(View.VISIBLE);
            mListContentView.setVisibility(View.GONE);
        } else {
            mNetCheckTipView.setVisibility(View.GONE);
            mListContentView.setVisibility(View.VISIBLE);
        }


        mActivity.mMainToolbar.setVisibility(View.GONE);
        mainBg.setVisibility(View.VISIBLE);
        mainBg.startAnimation(alphaAnimation_in);
        mGradeListView.setVisibility(View.VISIBLE);
        mGradeListView.startAnimation(inAnim);
    }

    /**
     * A null list is ignored and the previous data is kept.
     */
    public void setData(List<GradeListNew.SectionsBean> data) {
        if(data != null) {
            mGradeListData = data;
            gradeListAdapter.setNewData(mGradeListData);
            gradeListAdapter.notifyDataSetChanged();
        }
    }
}
