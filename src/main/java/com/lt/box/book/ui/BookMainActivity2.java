/*
 * Runs the textbook home screen: a rotating banner of bundled images, a grade picker window filled
 * from an asset JSON file, and a two-tab pager whose second tab lists the user's own books.
 * Downloads reach it in two ways. The static startDownLoad records a book in the download table
 * and parks it in a shared static queue, which onResume later drains into DownLoadMgr. The
 * EventBus handler does the same at once and then refreshes the second tab. onCreate registers the
 * EventBus subscriber and a broadcast receiver that asks Google Play for an in-app review, and
 * onDestroy undoes both; static helpers convert a book item to and from a database row.
 */
package com.lt.box.book.ui;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.lt.box.R;
import com.lt.box.book.BookHelper;
import com.lt.box.book.bean.BookList;
import com.lt.box.book.bean.GradeList;
import com.lt.box.book.bean.GradeListNew;
import com.lt.box.book.downLoad.DownLoadInfo;
import com.lt.box.book.downLoad.DownLoadMgr;
import com.lt.box.book.sql.LtUri;
import com.lt.box.book.view.CustomToolbar;
import com.lt.box.comm.base.BaseActivity;
import com.lt.box.comm.utils.Tools;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BookMainActivity2 extends BaseActivity {
    private static final String tag = "BookMainActivity";

    @BindView(R.id.book_main_banner)
    public Banner mBanner;
    @BindView(R.id.book_main_toolbar)
    public CustomToolbar mMainToolbar;
    @BindView(R.id.book_main_btn_onlineclick)
    public View mBtnOnlineClick;
    @BindView(R.id.book_main_btn_mybook)
    public View mBtnMyBook;
    public GradeList mGradeList;

    // 等待在onResume中开始下载的书
    private static List<BookList.Item> mAutoDownloadList = new ArrayList<>();

    public TextView headerEditBtn;

    @BindView(R.id.tabLayout)
    public TabLayout tabLayout;
    @BindView(R.id.viewPager)
    public ViewPager viewPager;
    private FragmentAdapter fragmentAdapter;
    /**
     * Serves pages straight from the two lists by index, so both lists must stay the same length
     * and in the same order; a page without a title would throw when the tab strip asks
     * getPageTitle for it.
     */
    public static class FragmentAdapter extends FragmentPagerAdapter {
        private List<Fragment> mFragmentList;

        private List<String> mTitle;

        public FragmentAdapter(FragmentManager fm, List<Fragment> mFragmentList, List<String> mTitle) {
            super(fm);
            this.mFragmentList = mFragmentList;
            this.mTitle = mTitle;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitle.get(position);
        }
    }
    /**
     * Created in loadGradeListWindow and set to null in onDestroy; onResume and the back button
     * both dismiss it.
     */
    private GradeListWindow2 mGradeView;
    /**
     * Built once by setNetAlertDialog, which gives it a single button that closes it.
     */
    private AlertDialog alertDialog;

    @Override
    public int getContentViewId() {
        return R.layout.activity_book_main2;
    }


    private int mBannerCount = 3;
    //定义轮播图的内容
    private List<String> mBannerTitleList = new ArrayList<>();
    private List<String> mBannerImageList = new ArrayList<>();
    // 动画
    public AnimationSet scale_in;
    // 动画
    public AnimationSet scale_out;

    private boolean EnableEdit = false;
    private String mBannerPic = "file:///android_asset/ic_banner_pic_01.png";
    private String mBannerTitle = "公告  沪教版听力教辅《达标金卷》上线啦！";

    private List<String> mGradeNameList = new ArrayList<>();

    private int bannerHeight = 0;
    private List<String> title = new ArrayList<>();
    /**
     * Index 1 must stay the BookMainCoverListFragment, because the EventBus startDownLoad casts
     * that slot to read and reload the user's books.
     */
    private List<Fragment> fragmentList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The calls below use the @BindView fields, so they rely on those fields being set by the
        // time super.onCreate returns; loadGradeListWindow must run before anything shows or fills
        // the grade window.
        Tools.setStatusBarTransparent(getWindow());
        loadAnimation();
        setButtons();
        loadBanner();
        setTab();
        loadGradeListWindow();
        setNetAlertDialog();
        EventBus.getDefault().register(this);

        // Only broadcasts carrying this action reach broadcastReceiver, which starts the review
        // request; onDestroy unregisters it, matching this call.
        IntentFilter filter = new IntentFilter("com.lt.test");
        registerReceiver(broadcastReceiver, filter);
    }
    /**
     * Tab order fixes the page indexes: 0 is all textbooks and 1 is my textbooks, which onResume
     * and startDownLoad select by number. FIXED mode with FILL gravity splits the strip's width
     * evenly between the two tabs.
     */
    private void setTab() {
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        title.add("所有教材");
        title.add("我的课本");
        fragmentList.add(BookMainAllFragment.newInstance());
        fragmentList.add(BookMainCoverListFragment.newInstance());
        fragmentAdapter = new FragmentAdapter(getSupportFragmentManager(),fragmentList,title);
        viewPager.setAdapter(fragmentAdapter);

        // Links tab taps and page swipes in both directions and takes the tab labels from the
        // adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mGradeView = null;
        // Drops Glide's in-memory image cache, which the banner loader is allowed to fill.
        Glide.get(this).clearMemory();
        EventBus.getDefault().unregister(this);
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with stopAutoPlay in onPause, so the banner rotates only while this screen is in
        // front.
        if (mBanner != null) {
            mBanner.startAutoPlay();
        }
        // Books queued by the static startDownLoad while another screen was in front are started
        // here. The grade window is closed and the My-books tab is shown. Each book gets a
        // DownLoadMgr task keyed by its id with a temp file from BookHelper, and the queue is then
        // emptied so the next resume does not add the same tasks again.
        if (mAutoDownloadList.size() > 0) {
            mGradeView.dismiss();
            viewPager.setCurrentItem(1);

            for (int i = 0; i < mAutoDownloadList.size(); i++) {
                BookList.Item item = mAutoDownloadList.get(i);
                Log.i(tag, "BookId: " + item.bookid + ", DownloadUrl: " + item.downloadurl);
                DownLoadMgr.getInstance().addTask(item.bookid,
                        item.downloadurl,
                        BookHelper.getInstance().getSafeDownLoadTempFile(this, item.bookid));
            }
            mAutoDownloadList.clear();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Time of the last back press that showed the exit hint; it starts at 0, so the first press
     * always lands in the hint branch.
     */
    private long exitTime = 0;//退出程序的时间

    @Override
    public void onBackPressed() {
        // An open grade window takes the back press for itself, and the exit logic is skipped.
        if (mGradeView != null && mGradeView.isVisibility()) {
            mGradeView.dismiss();
            return;
        }
        // Example: a press at 10,000 ms with exitTime 0 gives 10,000 > 2000, so the hint shows and
        // exitTime becomes 10,000. A second press at 11,500 gives 1,500, which finishes the
        // activity and ends the process.
        if ((System.currentTimeMillis() - exitTime) > 2000) {//如果两次按键时间间隔大于2秒，则不退出
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            //将系统当前的时间赋值给exitTime
            exitTime = System.currentTimeMillis();
        } else {
            this.finish();
            // Runtime exit can throw SecurityException, a RuntimeException, which is only logged
            // here.
            try {
                System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (RuntimeException e) {
                Log.w(tag, e.getMessage());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mBanner != null) {
            mBanner.stopAutoPlay();
        }
    }

    /**
     * Animations in an AnimationSet with no start offsets run at the same time, and their scale
     * factors multiply at each moment. So scale_in's later steps start when the earlier ones end
     * and scale from where those left off: 0 to 1.2, on to 0.9 (x0.75), then back to 1.0. All of
     * them pivot on the view's centre (0.5, 0.5 of itself).
     */
    private void loadAnimation() {
        ScaleAnimation big = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        big.setDuration(200);

        ScaleAnimation bigSmall = new ScaleAnimation(1.2f, 0.0f, 1.2f, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        bigSmall.setDuration(200);

        ScaleAnimation bigSmall2 = new ScaleAnimation(0.0f, 1.2f, 0.0f, 1.2f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        bigSmall2.setDuration(200);

        ScaleAnimation smallBig = new ScaleAnimation(1.0f, 0.75f, 1.0f, 0.75f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        smallBig.setDuration(200);
        smallBig.setStartOffset(200);

        ScaleAnimation smallBig2 = new ScaleAnimation(1.0f, 1.0f / 0.9f, 1.0f, 1.0f / 0.9f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        smallBig2.setDuration(200);
        smallBig2.setStartOffset(400);

        // Both scale_out steps have no offset, so they run together over the same 200 ms and their
        // factors multiply. The view starts at 1.0 x 1.2 = 1.2 and ends at 1.2 x 0 = 0. With
        // fill-after off, it snaps back to its full size once the run ends.
        scale_out = new AnimationSet(this, null);
        scale_out.setFillEnabled(true);
        scale_out.setFillAfter(false);
        scale_out.addAnimation(big);
        scale_out.addAnimation(bigSmall);

        scale_in = new AnimationSet(this, null);
        scale_in.setFillEnabled(true);
        // Fill-after keeps the final frame, which is the view's normal size, so nothing changes
        // visibly after the 600 ms run.
        scale_in.setFillAfter(true);
        scale_in.addAnimation(bigSmall2);
        scale_in.addAnimation(smallBig);
        scale_in.addAnimation(smallBig2);
    }

    /**
     * Reads the bundled grade.json, parses it into GradeListNew and passes its sections to the
     * grade window. If parsing gives null or no sections, the window keeps whatever data it had.
     * mGradeView must already exist when this runs.
     */
    private void getBookJson() {
        String json = Tools.getFileFromAssets(this, "grade.json");
        GradeListNew gradeList = Tools.getJsonClass(json, GradeListNew.class);
        if(gradeList!=null&&gradeList.sections!=null){
            mGradeView.setData(gradeList.getSections());
        }
    }

    private void setToolbar() {
        mMainToolbar.setBackBtnVisibility(false);
        mMainToolbar.setShareBtnVisibility(false);
    }

    private void setButtons() {
        // Passes false to GradeListWindow2.show; this listener is the only caller of
        // showGradeListWindow.
        mBtnOnlineClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGradeListWindow(false);
            }
        });
        mBtnMyBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order screen opens only when LoginActivity.isLogin reports true; otherwise
                // LoginActivity is started with type 1 and this tap ends there.
                if (!LoginActivity.isLogin(BookMainActivity2.this)) {
                    Intent intent = new Intent(BookMainActivity2.this, LoginActivity.class);
                    intent.putExtra("type", 1);
                    BookMainActivity2.this.startActivity(intent);
                    return;
                }
                Intent intent = new Intent(BookMainActivity2.this, BookOrderActivity.class);
                BookMainActivity2.this.startActivity(intent);
            }
        });
    }

    private void loadBanner() {
        // Four bundled images, each paired with the same announcement title, so the title list
        // matches the image list in length.
        mBannerImageList.add("file:///android_asset/ic_banner_pic_01.jpg");
        mBannerImageList.add("file:///android_asset/ic_banner_pic_02.jpg");
        mBannerImageList.add("file:///android_asset/ic_banner_pic_03.jpg");
        mBannerImageList.add("file:///android_asset/ic_banner_pic_04.jpg");
        for (int i = 0; i < mBannerImageList.size(); i++) {
            mBannerTitleList.add(mBannerTitle);
        }

        Log.e("bannerImage", mBannerPic);

        Log.e("Banner", "Load");

        // skipMemoryCache(false) lets Glide keep decoded slides in memory, while
        // DiskCacheStrategy.NONE writes nothing to disk; default_icon shows until each image
        // loads.
        mBanner.setImageLoader(new ImageLoader() {
            @Override
            public void displayImage(Context context, Object path, ImageView imageView) {
                Log.e("Banner Display", path.toString());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(context)
                        .load(path)
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.mipmap.default_icon)
                        .into(imageView);
            }
        });
        //延时
        mBanner.setDelayTime(5000);
        mBanner.setBannerStyle(4);
        mBanner.setBannerTitles(mBannerTitleList);
        mBanner.setImages(mBannerImageList);
        // Every slide, whatever its position, opens the same BannerContentActivity.
        mBanner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                Intent intent = new Intent(BookMainActivity2.this, BannerContentActivity.class);
                BookMainActivity2.this.startActivity(intent);
            }
        });
        // Called last, so the loader, delay, style, titles and images set above are all in place
        // when the banner starts.
        mBanner.start();

        bannerHeight = mBanner.getMeasuredHeight();
    }

    private void loadGradeListWindow() {
        // Any failure while building the window or reading the grade data is only logged; if the
        // constructor threw, mGradeView stays null.
        try {
            mGradeView = new GradeListWindow2(this);
            getBookJson();
        } catch (Exception e) {
            Log.w(tag, e.getMessage());
        }
    }

    private void showGradeListWindow(boolean isOnlineListBtnClick) {
        mGradeView.show(isOnlineListBtnClick);
    }

    private void setNetAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("发生错误");
        builder.setMessage("请检查网络状态后继续下载。");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog = builder.create();
    }

    /**
     * Maps a book item to the download table's columns by name. vdir is left out when it is null
     * or empty, so the stored row gets no value from the item for that column. Every other field
     * is copied as is, and the item's clicktype is stored under click_type. getBookItemByCursor
     * reads the same names back.
     */
    public static ContentValues getContentValuesByBookItem(BookList.Item item) {
        ContentValues contentValues = new ContentValues();
        if (!TextUtils.isEmpty(item.vdir)) {
            contentValues.put("vdir", item.vdir);
        }
        contentValues.put("readcount", item.readcount);
        contentValues.put("path", item.path);
        contentValues.put("itemname", item.itemname);
        contentValues.put("subtitle", item.subtitle);
        contentValues.put("grade", item.grade);
        contentValues.put("icon", item.icon);
        contentValues.put("bookid", item.bookid);
        contentValues.put("downloadurl", item.downloadurl);
        contentValues.put("backup", item.backup);
        contentValues.put("catalogueurl", item.catalogueurl);
        contentValues.put("modifytime", item.modifytime);
        contentValues.put("bookname", item.bookname);
        contentValues.put("clickread", item.clickread);
        contentValues.put("updateflag", item.updateflag);
        contentValues.put("hiq", item.hiq);
        contentValues.put("evaluation", item.evaluation);
        contentValues.put("app_limit_version", item.app_limit_version);
        contentValues.put("charge", item.charge);
        contentValues.put("islogin_experience", item.islogin_experience);
        contentValues.put("islogin_download", item.islogin_download);
        contentValues.put("publish_bookid", item.publish_bookid);
        contentValues.put("sdk_id", item.sdk_id);
        contentValues.put("tape_click", item.tape_click);
        contentValues.put("click_type", item.clicktype);
        return contentValues;
    }

    /**
     * Rebuilds a book item from the cursor's current row, which must include every column named
     * below, since getColumnIndex returns -1 for a missing one. Integer flags become booleans
     * through != 0, so 1 reads as true and 0 as false, while readcount and tape_click stay ints.
     */
    public static BookList.Item getBookItemByCursor(Cursor cursor) {
        BookList.Item item = new BookList.Item();
        item.vdir = cursor.getString(cursor.getColumnIndex("vdir"));
        item.readcount = cursor.getInt(cursor.getColumnIndex("readcount"));
        item.path = cursor.getString(cursor.getColumnIndex("path"));
        item.itemname = cursor.getString(cursor.getColumnIndex("itemname"));
        item.subtitle = cursor.getString(cursor.getColumnIndex("subtitle"));
        item.grade = cursor.getString(cursor.getColumnIndex("grade"));
        item.icon = cursor.getString(cursor.getColumnIndex("icon"));
        item.bookid = cursor.getString(cursor.getColumnIndex("bookid"));
        item.downloadurl = cursor.getString(cursor.getColumnIndex("downloadurl"));
        item.backup = cursor.getString(cursor.getColumnIndex("backup"));
        item.catalogueurl = cursor.getString(cursor.getColumnIndex("catalogueurl"));
        item.modifytime = cursor.getString(cursor.getColumnIndex("modifytime"));
        item.bookname = cursor.getString(cursor.getColumnIndex("bookname"));
        item.clickread = cursor.getInt(cursor.getColumnIndex("clickread")) != 0;
        item.updateflag = cursor.getInt(cursor.getColumnIndex("updateflag")) != 0;
        item.hiq = cursor.getInt(cursor.getColumnIndex("hiq")) != 0;
        item.evaluation = cursor.getInt(cursor.getColumnIndex("evaluation")) != 0;
        item.app_limit_version = cursor.getString(cursor.getColumnIndex("app_limit_version"));
        item.charge = cursor.getInt(cursor.getColumnIndex("charge")) != 0;
        item.islogin_experience = cursor.getInt(cursor.getColumnIndex("islogin_experience")) != 0;
        item.islogin_download = cursor.getInt(cursor.getColumnIndex("islogin_download")) != 0;
        item.publish_bookid = cursor.getString(cursor.getColumnIndex("publish_bookid"));
        item.sdk_id = cursor.getString(cursor.getColumnIndex("sdk_id"));
        item.tape_click = cursor.getInt(cursor.getColumnIndex("tape_click"));
        item.clicktype = cursor.getString(cursor.getColumnIndex("click_type"));
        return item;
    }

    /**
     * Records the book through LtUri.downLoadBooksUri and queues it in the static list. Nothing
     * downloads until this activity's onResume or the EventBus handler drains the queue. The
     * activity argument only supplies the content resolver.
     */
    public static void startDownLoad(BaseActivity activity, BookList.Item item) {
        activity.getContentResolver().insert(LtUri.downLoadBooksUri, BookMainActivity2.getContentValuesByBookItem(item));
        mAutoDownloadList.add(item);
    }

    /**
     * Runs on the main thread for each BookList.Item posted to EventBus. If the My-books tab
     * already lists the same book id as downloaded or finished, it shows an already-downloaded
     * toast, switches to that tab and stops. Otherwise it writes the row, queues the item and
     * drains the whole queue at once, so books left there by the static startDownLoad start too.
     * It then reloads the My-books list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void startDownLoad(BookList.Item item) {
        if (fragmentList != null&&fragmentList.size()>=2) {
            List<BookMainCoverListFragment.MyBookInfo> myBooks = ((BookMainCoverListFragment) fragmentList.get(1)).mMyBooks;
            for (BookMainCoverListFragment.MyBookInfo bookinfo : myBooks) {
                // bookinfo.item is checked for null before its id is compared, but the incoming
                // item's bookid must be non-null for equals to be called.
                if (bookinfo.item != null && item.bookid.equals(bookinfo.item.bookid) && (bookinfo.currentState == DownLoadInfo.EDownLoadState.EDOWNLOADED || bookinfo.currentState == DownLoadInfo.EDownLoadState.EFINISH)) {
                    Toast.makeText(this, "已下载", Toast.LENGTH_LONG).show();
                    viewPager.setCurrentItem(1);
                    return;
                }
            }
        }

        getContentResolver().insert(LtUri.downLoadBooksUri, BookMainActivity2.getContentValuesByBookItem(item));
        mAutoDownloadList.add(item);
        viewPager.setCurrentItem(1);
        for (int i = 0; i < mAutoDownloadList.size(); i++) {
            BookList.Item queuedItem = mAutoDownloadList.get(i);
            Log.i(tag, "BookId: " + queuedItem.bookid + ", DownloadUrl: " + queuedItem.downloadurl);
            DownLoadMgr.getInstance().addTask(queuedItem.bookid,
                    queuedItem.downloadurl,
                    BookHelper.getInstance().getSafeDownLoadTempFile(this, queuedItem.bookid));
        }
        // Clearing the queue keeps onResume from adding the same tasks a second time.
        mAutoDownloadList.clear();
        if (fragmentList != null&&fragmentList.size()>=2) {
            ((BookMainCoverListFragment) fragmentList.get(1)).loadMyBooks();
        }
    }

    private void initView(BookMainActivity2 bookMainActivity2) {
        mMainToolbar.setBackground(getResources().getColor(R.color.white));
        mMainToolbar.bringToFront();
        mMainToolbar.setFitsSystemWindows(true);
        mMainToolbar.setClipToPadding(false);
    }

    /**
     * Asks Google Play for review info, and launches the review flow over this activity only if
     * that request succeeds. The flow's completion listener only logs, and a failed request is
     * logged and otherwise ignored.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("test", "onReceive test");
            ReviewManager manager = ReviewManagerFactory.create(context);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    Log.i("test", "We can get the ReviewInfo object");
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(BookMainActivity2.this, reviewInfo);
                    flow.addOnCompleteListener(task2 -> {
                        Log.i("test", "finish");
                    });
                } else {
                    // There was some problem, continue regardless of the result.
                    Log.w("test", "There was some problem, continue regardless of the result.");
                }
            });
        }
    };
}
