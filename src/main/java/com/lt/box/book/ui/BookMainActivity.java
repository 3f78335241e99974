/*
 * Shows the user's stored books as a three-column grid under an auto-playing banner, and drives
 * their download, unzip, delete and edit-mode states. LoadBooksTask reads book rows from the
 * download-books content provider off the main thread. It puts an empty entry first for the add
 * tile, adds the demo book when nothing else is stored, and hands the list to the activity, where
 * mMyBooks becomes the same list the adapter shows. BookMainCoverListAdapter draws each entry by
 * its download state and sends taps to the grade window, the reader screens, delete, and pause or
 * resume. Other screens queue books through startDownLoad, and onResume hands that static queue to
 * DownLoadMgr.
 */
package com.lt.box.book.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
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
import com.lt.box.comm.base.WeakAsyncTask;
import com.lt.box.comm.utils.Tools;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.progress.ProgressMonitor;

import org.greenrobot.eventbus.EventBus;

@Deprecated
public class BookMainActivity extends BaseActivity {

    public View mBtnMyBook, mBtnOnlineClick;
    public GradeList mGradeList;
    @BindView(R.id.book_main_progress)
    public ProgressBar mLoadProgress;
    public TextView headerEditBtn;
    public Banner mBanner;
    @BindView(R.id.book_main_cover_list)
    public RecyclerView mCoverRecyclerView;
    public CustomToolbar mMainToolbar;
    private static final String tag = "BookMainActivity";
    private int mBannerCount = 3;
    private List<String> mBannerTitleList = new ArrayList<>();
    private List<String> mBannerImageList = new ArrayList<>();
    /**
     * Entry 0 is the add tile, a MyBookInfo with a null item. After notifyBooksDataChanged this is
     * the adapter's own data list, so changes made here show up once the adapter is notified.
     */
    private List<MyBookInfo> mMyBooks = new ArrayList<>();
    /**
     * Built once by setNetAlertDialog at the end of onCreate. The adapter shows this same dialog
     * each time it binds a book in EERROR.
     */
    private AlertDialog alertDialog;
    /**
     * Built by loadAnimation. editBook plays scale_in when delete buttons appear and scale_out
     * when they go away.
     */
    private AnimationSet scale_in, scale_out;
    /**
     * Edit mode. The adapter reads it to show delete buttons and to block opening a finished book.
     * editBook is the only place that flips it.
     */
    private boolean EnableEdit = false;
    private String mBannerPic = "file:///android_asset/ic_banner_pic_01.png";
    private String mBannerTitle = "公告  沪教版听力教辅《达标金卷》上线啦！";
    private List<String> mGradeNameList = new ArrayList<>();
    private GradeListWindow mGradeView;
    private BookMainCoverListAdapter coverListAdapter;
    /**
     * The latest book-list load. loadMyBooks cancels the previous one first, so an older query
     * cannot replace a newer list.
     */
    private LoadBooksTask mTask;
    /**
     * Static so startDownLoad can queue items without an instance of this activity. onResume
     * starts each queued download once and then empties the list.
     */
    private static List<BookList.Item> mAutoDownloadList = new ArrayList<>();
    /**
     * The scroll distance over which the toolbar fades in. It stays 0 until the banner has been
     * measured, so onScrolled reads it again while it is still 0.
     */
    private int bannerHeight = 0;

    @Override
    public int getContentViewId() {
        return R.layout.activity_book_main;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Tools.setStatusBarTransparent(getWindow());
        loadAnimation();
        initRecyclerView(this);
        setToolbar();
        loadBanner();
        loadGradeListWindow();
        EventBus.getDefault().register(this);
        // onResume runs right after onCreate and calls loadMyBooks again, which cancels this first
        // load.
        loadMyBooks();
        setNetAlertDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mGradeView = null;
        Glide.get(this).clearMemory();
        EventBus.getDefault().unregister(this);
        // Stops a pending list load so it does not hand a new list to the adapter of an activity
        // that is going away.
        if (mTask != null) {
            mTask.cancel(true);
        }
    }

    /**
     * Time of the last back press that showed the exit hint. It starts at 0, so the first press
     * always shows the hint.
     */
    private long exitTime = 0;

    @Override
    protected void onResume() {
        super.onResume();
        if (mBanner != null) {
            mBanner.startAutoPlay();
        }
        // Reloads on every return to this screen, because downloads and deletes made elsewhere
        // change the stored rows.
        loadMyBooks();
        // Items queued by startDownLoad are started here. The grade window is closed, and each
        // download goes to DownLoadMgr with the book's temp file. Clearing the list afterwards
        // keeps a later resume from adding the same items again.
        if (mAutoDownloadList.size() > 0) {
            mGradeView.dismiss();
            for (int i = 0; i < mAutoDownloadList.size(); i++) {
                BookList.Item item = mAutoDownloadList.get(i);
                Log.e("BookId", item.bookid);
                Log.e("DownloadUrl", item.downloadurl);
                DownLoadMgr.getInstance().addTask(item.bookid, item.downloadurl, BookHelper.getInstance().getSafeDownLoadTempFile(this, item.bookid));
            }
            mAutoDownloadList.clear();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // A back press first closes the grade window if it is showing. Otherwise two presses
        // within 2000 ms exit. Example: a press at 10000 ms shows the hint and sets exitTime to
        // 10000. A press at 11500 ms gives 1500, which is not above 2000, so the activity finishes
        // and the process exits.
        if (mGradeView != null && mGradeView.isVisibility()) {
            mGradeView.dismiss();
        } else {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                try {
                    System.exit(0);
                    android.os.Process.killProcess(android.os.Process.myPid());
                } catch (RuntimeException e) {
                    Log.w(tag, e.getMessage());
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with startAutoPlay in onResume, so slides do not advance while the screen is
        // hidden.
        if (mBanner != null) {
            mBanner.stopAutoPlay();
        }
    }

    /**
     * 载入编辑状态按钮动画
     */
    private void loadAnimation() {
        // Every step lasts 200 ms and pivots on the view's centre. The scales of a set multiply, so
        // scale_in's later steps start when the earlier ones end and scale from where those left
        // off: 0 to 1.2, on to 0.9 (x0.75), then back to 1.0.
        ScaleAnimation animation1 = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation1.setDuration(200);
        ScaleAnimation animation2 = new ScaleAnimation(1.2f, 0f, 1.2f, 0f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation2.setDuration(200);
        ScaleAnimation animation3 = new ScaleAnimation(0f, 1.2f, 0f, 1.2f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation3.setDuration(200);
        ScaleAnimation animation4 = new ScaleAnimation(1f, 0.75f, 1f, 0.75f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation4.setDuration(200);
        animation4.setStartOffset(200);
        ScaleAnimation animation5 = new ScaleAnimation(1f, 1f / 0.9f, 1f, 1f / 0.9f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation5.setDuration(200);
        animation5.setStartOffset(400);
        // Unlike scale_in, both of these steps start together and their scales multiply. The view
        // starts at 1 x 1.2 = 1.2, is at 1.1 x 0.6 = 0.66 halfway through, and ends at 1.2 x 0 = 0
        // after 200 ms. With fillAfter off, that final 0 scale is not kept.
        scale_out = new AnimationSet(this, null);
        scale_out.setFillEnabled(true);
        scale_out.setFillAfter(false);
        scale_out.addAnimation(animation1);
        scale_out.addAnimation(animation2);
        scale_in = new AnimationSet(this, null);
        scale_in.setFillEnabled(true);
        scale_in.setFillAfter(true);
        scale_in.addAnimation(animation3);
        scale_in.addAnimation(animation4);
        scale_in.addAnimation(animation5);
    }

    /**
     * 读取年级列表
     */
    private void getBookJson() {
        // Reads grade.json from the app's assets. The window gets data only when parsing yields an
        // object with a non-null sections list; otherwise setData is not called.
        String json = Tools.getFileFromAssets(this, "grade.json");
        GradeListNew gradeList = Tools.getJsonClass(json, GradeListNew.class);
        if (gradeList != null && gradeList.sections != null) {
            mGradeView.setData(gradeList.getSections());
        }
    }

    /**
     * 设置 ToolBar
     */
    private void setToolbar() {
        mMainToolbar.setBackBtnVisibility(false);
        mMainToolbar.setShareBtnVisibility(false);
    }

    private void setButtons() {
        mBtnMyBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BookMainActivity.this, BookOrderActivity.class);
                startActivity(intent);
            }
        });
        mBtnOnlineClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGradeListWindow(true);
            }
        });
    }

    /**
     * 设置 Banner
     */
    private void loadBanner() {
        mBanner = findViewById(R.id.book_main_banner);
        // Four asset images. Each gets the same announcement title, so the title list is as long
        // as the image list.
        mBannerImageList.add("file:///android_asset/ic_banner_pic_01.jpg");
        mBannerImageList.add("file:///android_asset/ic_banner_pic_02.jpg");
        mBannerImageList.add("file:///android_asset/ic_banner_pic_03.jpg");
        mBannerImageList.add("file:///android_asset/ic_banner_pic_04.jpg");
        for (int i = 0; i < mBannerImageList.size(); i++) {
            mBannerTitleList.add(mBannerTitle);
        }
        Log.e("bannerImage", mBannerPic);
        Log.e("Banner", "Load");
        mBanner.setImageLoader(new ImageLoader() {
            @Override
            public void displayImage(Context context, Object path, ImageView imageView) {
                Log.e("Banner Display", path.toString());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // DiskCacheStrategy.NONE keeps these local asset images out of Glide's disk cache
                // while the memory cache stays on. onDestroy clears that memory cache.
                Glide.with(context).load(path).skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.mipmap.default_icon).into(imageView);
            }
        });
        // Slides advance every 5000 ms. onResume starts autoplay and onPause stops it.
        mBanner.setDelayTime(5000);
        mBanner.setBannerStyle(4);
        mBanner.setBannerTitles(mBannerTitleList);
        mBanner.setImages(mBannerImageList);
        // Every slide opens the same BannerContentActivity; the position is not used.
        mBanner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                Intent intent = new Intent(BookMainActivity.this, BannerContentActivity.class);
                startActivity(intent);
            }
        });
        mBanner.start();
        // Read right after start, before the first layout pass, so this is typically 0. onScrolled
        // reads the height again while it is 0.
        bannerHeight = mBanner.getMeasuredHeight();
    }

    /**
     * 加载 Content Book
     */
    private void loadMyBooks() {
        if (mTask != null) {
            mTask.cancel(true);
        }
        mTask = new LoadBooksTask(this);
        // Runs on the thread pool rather than AsyncTask's default serial executor, so it does not
        // wait in line behind other serial tasks.
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadGradeListWindow() {
        // Any exception while creating the window or reading grade.json is logged and dropped, so
        // onCreate carries on.
        try {
            mGradeView = new GradeListWindow(this);
            getBookJson();
        } catch (Exception e) {
            Log.w(tag, e.getMessage());
        }
    }

    private MyBookInfo getMyBook(String bookId) {
        for (int i = 0; i < mMyBooks.size(); i++) {
            MyBookInfo myBookInfo = mMyBooks.get(i);
            if (myBookInfo.item != null && myBookInfo.item.bookid.equals(bookId)) {
                return myBookInfo;
            }
        }
        return null;
    }

    private void showGradeListWindow(boolean isOnlineListBtnClick) {
        mGradeView.show(isOnlineListBtnClick);
    }

    /**
     * The OK button only dismisses the dialog. The same instance is reused for every errored tile
     * the adapter binds.
     */
    private void setNetAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("发生错误");
        builder.setMessage("请检查网络状态后继续下载。");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertDialog = builder.create();
    }

    private void notifyBooksDataChanged(List<MyBookInfo> myBooks) {
        // Adopts the task's list as mMyBooks and gives the same reference to the adapter. Later
        // in-place edits to mMyBooks, such as the set in notifyBookChanged and the remove after a
        // delete, are therefore edits to the adapter's data.
        mMyBooks = myBooks;
        coverListAdapter.setNewData(mMyBooks);
        coverListAdapter.notifyDataSetChanged();
    }

    public void notifyBookChanged(MyBookInfo myBook) {
        // Finds the row with the same bookid, replaces it and refreshes only that cell. The
        // adapter position is the list index plus the header count; for example, index 2 with no
        // header is position 2. A null book or an id not in the list changes nothing, and the add
        // tile is skipped. A non-null book must carry an item.
        if (myBook != null) {
            Log.d("Book List Size", Integer.toString(mMyBooks.size()));
            int bookSize = mMyBooks.size();
            for (int i = 0; i < bookSize; i++) {
                BookList.Item item = mMyBooks.get(i).item;
                if (item != null && item.bookid.equals(myBook.item.bookid)) {
                    Log.d("Index", Integer.toString(i));
                    mMyBooks.set(i, myBook);
                    coverListAdapter.notifyItemChanged(i + coverListAdapter.getHeaderViewsCount(), myBook);
                    return;
                }
            }
        }
    }

    private void deleteBook(final MyBookInfo book) {
        // Asks for confirmation first. On OK a progress indicator is shown and DeleteBookTask runs
        // off the main thread; it hides the indicator when it finishes.
        new AlertDialog.Builder(this).setMessage("确定要删除这本书？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgress("正在删除...");
                new DeleteBookTask(BookMainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, book);
            }
        }).setNegativeButton("取消", null).create().show();
    }

    /**
     * mMyBooks has just lost the book in DeleteBookTask.onPostExecute. If only the add tile is
     * left, reload so LoadBooksTask appends the demo book again.
     */
    private void deleteBookSuc() {
        if (mMyBooks.size() == 1) {
            loadMyBooks();
        } else {
            notifyBooksDataChanged(mMyBooks);
        }
    }

    /**
     * Builds a fresh list off the main thread and hands it over only in onPostExecute, so the list
     * the adapter shows is not touched while the query runs.
     */
    private static class LoadBooksTask extends WeakAsyncTask<Void, Void, Void, BookMainActivity> {

        ArrayList<MyBookInfo> myBooks = new ArrayList<>();

        public LoadBooksTask(BookMainActivity activity) {
            super(activity);
        }

        /**
         * Picks a state from what is on disk, checked in this order. The demo book is EFINISH, a
         * leftover download temp file means EPAUSE, and otherwise a readable book json means
         * EFINISH. With none of these the default EPAUSE stays, so a book with nothing on disk
         * shows as paused, and a tap on its mask starts its download.
         */
        static MyBookInfo creatMyBook(Context context, BookList.Item item) {
            MyBookInfo info = new MyBookInfo();
            info.item = item;
            if (BookHelper.getInstance().isDemo(item.bookid)) {
                info.currentState = DownLoadInfo.EDownLoadState.EFINISH;
            } else if (BookHelper.getInstance().checkDownLoadTempFileExist(context, item.bookid)) {
                info.currentState = DownLoadInfo.EDownLoadState.EPAUSE;
            } else if (BookHelper.getInstance().getBookJson(context, item.bookid) != null) {
                info.currentState = DownLoadInfo.EDownLoadState.EFINISH;
            }
            return info;
        }

        @Override
        protected Void doInBackground(BookMainActivity activity, Void[] nulls) {
            myBooks.clear();
            // Entry 0 is the empty MyBookInfo that the adapter draws as the add tile.
            myBooks.add(new MyBookInfo());
            Context context = activity.getApplicationContext();
            Cursor cursor = context.getContentResolver().query(LtUri.downLoadBooksUri, null, null, null, "bookid ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    BookList.Item item = BookMainActivity.getBookItemByCursor(cursor);
                    myBooks.add(creatMyBook(context, item));
                }
                cursor.close();
                // compareTo returns 0 for every pair and Collections.sort is stable, so the rows
                // keep the ascending bookid order of the query.
                Collections.sort(myBooks);
            }

            // A size of 1 means only the add tile is present, either because no rows are stored or
            // because the cursor was null. The demo book is then added so the grid shows at least
            // one book.
            if (myBooks.size() == 1) {
                myBooks.add(creatMyBook(context, BookHelper.getInstance().getDemoBookItem(context)));
            }
            return null;
        }

        @Override
        protected void onPostExecute(BookMainActivity activity, Void result) {
            super.onPostExecute(activity, result);
            activity.notifyBooksDataChanged(myBooks);
        }

    }

    /**
     * Unpacks a finished download into the directory that holds its temp file. The zip is deleted
     * only on success and kept when the monitor reports an error. If an exception is thrown, the
     * book goes to EERROR and false is returned.
     */
    private static class UnZipBookTask extends WeakAsyncTask<MyBookInfo, Void, Boolean, BookMainActivity> {

        public UnZipBookTask(BookMainActivity activity) {
            super(activity);
        }

        /**
         * The book being unpacked. Its state is changed on the worker thread and reported to the
         * activity in the main-thread callbacks.
         */
        private MyBookInfo currentBook;

        @Override
        protected Boolean doInBackground(BookMainActivity activity, MyBookInfo[] myBooks) {
            currentBook = myBooks[0];
            // EUNZIP is published before the work starts, so the tile shows its unzip label while
            // the archive is read.
            currentBook.currentState = DownLoadInfo.EDownLoadState.EUNZIP;
            publishProgress();
            File zipFile = BookHelper.getInstance().getSafeDownLoadTempFile(activity, currentBook.item.bookid);
            // Contents are extracted next to the zip, into the parent directory of the temp file.
            String destPath = zipFile.getParentFile().getAbsolutePath();
            try {
                ZipFile file = Tools.unzipFile(zipFile, destPath);
                // wait until the unzip monitor is ready (0) again; its result then tells success (0)
                // or error (2)
                while (file.getProgressMonitor().getState() != ProgressMonitor.STATE_READY) {
                    Thread.sleep(10);
                }
                if (file.getProgressMonitor().getResult() == ProgressMonitor.RESULT_SUCCESS) {
                    currentBook.currentState = DownLoadInfo.EDownLoadState.EFINISH;
                    zipFile.delete();
                } else if (file.getProgressMonitor().getResult() == ProgressMonitor.RESULT_ERROR) {
                    currentBook.currentState = DownLoadInfo.EDownLoadState.EERROR;
                }
                // Publishes the final state. onProgressUpdate shows the completion toast only when
                // that state is EFINISH.
                publishProgress();
            } catch (Exception e) {
                Log.w(tag, e.getMessage());
                currentBook.currentState = DownLoadInfo.EDownLoadState.EERROR;
                return false;
            }


            return true;
        }

        @Override
        protected void onPostExecute(BookMainActivity activity, Boolean result) {
            super.onPostExecute(activity, result);
            activity.notifyBookChanged(currentBook);
        }

        @Override
        protected void onProgressUpdate(BookMainActivity activity, Void[] values) {
            super.onProgressUpdate(activity, values);
            activity.notifyBookChanged(currentBook);
            if (currentBook.currentState == DownLoadInfo.EDownLoadState.EFINISH) {
                // The toast text is the grade, then the book name, then the DownloadComplete
                // string, joined with no separator.
                Toast.makeText(activity, new StringBuilder(currentBook.item.grade).append(currentBook.item.bookname).append(activity.getString(R.string.DownloadComplete)).toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static class DeleteBookTask extends WeakAsyncTask<MyBookInfo, Void, Boolean, BookMainActivity> {

        private MyBookInfo currentBook;

        public DeleteBookTask(BookMainActivity activity) {
            super(activity);
        }

        /**
         * Removes the stored row by bookid, drops any download task for the book and deletes its
         * directory on storage. Every path through this method that does not throw returns true.
         */
        @Override
        protected Boolean doInBackground(BookMainActivity activity, MyBookInfo[] myBooks) {
            MyBookInfo myBook = myBooks[0];
            currentBook = myBook;
            activity.getContentResolver().delete(LtUri.downLoadBooksUri, "bookid=?", new String[]{myBook.item.bookid});
            DownLoadMgr.getInstance().remove(myBook.item.bookid);
            Tools.deleteFiles(BookHelper.getInstance().getSafeBookDirInSD(activity, myBook.item.bookid));
            return true;
        }

        @Override
        protected void onPostExecute(BookMainActivity activity, Boolean result) {
            super.onPostExecute(activity, result);
            // The indicator is hidden and the list updated only while the activity still exists
            // and is not finishing.
            if (activity != null && !activity.isFinishing()) {
                activity.hideProgress();
                if (result) {
                    // The list the adapter shows changes here, on the main thread.
                    activity.mMyBooks.remove(currentBook);
                    activity.deleteBookSuc();
                } else {
                    activity.toast("删除失败，请重试");
                }
            }
        }
    }

    /**
     * One grid entry. A null item marks the add tile, percent is compared against the adapter's
     * ProgressMax of 100, and currentState starts as EPAUSE until creatMyBook or a task changes
     * it.
     */
    static class MyBookInfo implements Comparable<MyBookInfo> {

        public MyBookInfo() {
        }

        /**
         * A null item leaves the field null, which makes this entry an add tile.
         */
        public MyBookInfo(BookList.Item item) {
            if (item != null)
                this.item = item;
        }

        public BookList.Item item;
        float percent;
        DownLoadInfo.EDownLoadState currentState = DownLoadInfo.EDownLoadState.EPAUSE;

        @Override
        public int compareTo(MyBookInfo myBookInfo) {
            return 0;
        }
    }

    /**
     * Binds each tile as one of three kinds: the add tile, the demo book, or a stored book.
     * Because RecyclerView reuses item views, each branch sets again the visibility of the
     * overlays it uses instead of relying on what the view showed before.
     */
    private static class BookMainCoverListAdapter extends BaseQuickAdapter<MyBookInfo, BaseViewHolder> {

        private BookMainActivity mBookMainActivity;
        private int ProgressMax = 100;

        public BookMainCoverListAdapter(BookMainActivity bookMainActivity, int layoutResId) {
            super(layoutResId);
            mBookMainActivity = bookMainActivity;
        }

        @Override
        protected void convert(BaseViewHolder helper, final MyBookInfo item) {
            final ImageView imageView = helper.getView(R.id.book_image);
            final ImageView delete = helper.getView(R.id.book_select);
            final View maskText = helper.getView(R.id.book_mask);
            delete.setImageResource(R.mipmap.ic_btn_src_book_close);
            final ImageView mPauseBtn = helper.getView(R.id.book_download_pause);
            final ProgressBar mProgressBar = helper.getView(R.id.book_progress);
            final TextView mProgressText = helper.getView(R.id.book_progress_text);
            // Add tile: only the add icon is shown, long press is off, and a tap opens the grade
            // window.
            if (item.item == null) {
                helper.setVisible(R.id.book_title, false);
                helper.setVisible(R.id.book_price, false);
                helper.setVisible(R.id.book_select, false);
                helper.setVisible(R.id.book_add, true);
                helper.setVisible(R.id.book_mask, false);
                helper.setVisible(R.id.book_download_progress, false);
                imageView.setLongClickable(false);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // In edit mode, tapping the add tile first leaves edit mode and then opens
                        // the grade window with the online-list flag off.
                        if (mBookMainActivity.EnableEdit) {
                            mBookMainActivity.editBook();
                        }
                        mBookMainActivity.showGradeListWindow(false);
                    }
                });
            } else {
                // Demo book: a fixed title, a cover from title.jpg in the demo cache, no delete
                // button or mask, and a tap opens ClickReadActivity with the demo book id.
                if (BookHelper.getInstance().isDemo(item.item.bookid)) {
                    helper.setVisible(R.id.book_select, false);
                    helper.setVisible(R.id.book_price, false);
                    helper.setVisible(R.id.book_title, true);
                    helper.setVisible(R.id.book_add, false);
                    helper.setVisible(R.id.book_mask, false);
                    helper.setVisible(R.id.book_download_progress, false);
                    helper.setText(R.id.book_title, "样例书");
                    String demoCoverPath = BookHelper.getInstance().getDemoBookCachePath(mContext) + File.separator + "title.jpg";
                    try {
                        Glide.with(mBookMainActivity).load(demoCoverPath).into(imageView);
                        imageView.setLongClickable(false);
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(mContext, ClickReadActivity.class);
                                String bookId = BookHelper.getInstance().getDemoBookID();
                                intent.putExtra(mContext.getString(R.string.click_read_book_Id), bookId);
                                mContext.startActivity(intent);
                            }
                        });
                    } catch (Exception e) {
                        Log.w(tag, e.getMessage());
                    }
                } else {
                    // Stored book: the mask starts visible, and the state checks further down
                    // decide what it shows or hide it.
                    helper.setVisible(R.id.book_add, false);
                    helper.setVisible(R.id.book_mask, true);
                    Log.d("DownloadState", item.currentState.toString());
                    BookHelper.getInstance().setImageView(mContext, imageView, item.item.icon, R.mipmap.default_icon, false);
                    String gradeName = item.item.grade;
                    String name = gradeName + item.item.bookname;
                    TextView bookName = helper.getView(R.id.book_title);
                    if (bookName != null) {
                        Log.d("String", "Get It");
                        // Only the grade prefix gets the theme background and text colour. For a
                        // 3-character grade and a 4-character book name, both spans cover indices
                        // 0 to 3 of the 7-character title.
                        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(name);
                        spannableStringBuilder.setSpan(new BackgroundColorSpan(mContext.getResources().getColor(R.color.theme_color)), 0, gradeName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableStringBuilder.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.click_read_text_color)), 0, gradeName.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        bookName.setText(spannableStringBuilder);
                        bookName.setVisibility(View.VISIBLE);
                    }
                    // Tiles bound after editBook has run, such as ones scrolled into view, take
                    // the delete button state from the current mode here.
                    delete.setVisibility(mBookMainActivity.EnableEdit ? View.VISIBLE : View.INVISIBLE);
                    delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mBookMainActivity.deleteBook(item);
                        }
                    });
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only a finished book outside edit mode opens BookDetailActivity. A
                            // tap in any other state, or during edit mode, does nothing.
                            if ((item.currentState == DownLoadInfo.EDownLoadState.EFINISH) && !mBookMainActivity.EnableEdit) {
                                Intent intent = new Intent(mContext, BookDetailActivity.class);
                                String bookId = item.item.bookid;
                                intent.putExtra(mContext.getString(R.string.click_read_book_Id), bookId);
                                mContext.startActivity(intent);
                            }
                        }
                    });
                    imageView.setLongClickable(true);
                    // Returning true consumes the long press, so releasing it does not also fire
                    // the click listener.
                    imageView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            Log.e("Long Click", item.item.bookname);
                            mBookMainActivity.editBook();
                            Log.e("Enable Edit", String.valueOf(mBookMainActivity.EnableEdit));
                            return true;
                        }
                    });
                    maskText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.d("Clicked", "This is a progress view");
                            // Acts only while percent is below 100. A downloading book's task is
                            // removed. A paused or errored book is queued again with its temp
                            // file, and its label and pause icon change at once, before any new
                            // state reaches the tile.
                            if (item.percent < ProgressMax) {
                                if (item.currentState == DownLoadInfo.EDownLoadState.EDOWNLOADING) {
                                    DownLoadMgr.getInstance().remove(item.item.bookid);
                                } else if (item.currentState == DownLoadInfo.EDownLoadState.EPAUSE) {
                                    mPauseBtn.setVisibility(View.INVISIBLE);
                                    mProgressText.setText("下载中");
                                    DownLoadMgr.getInstance().addTask(item.item.bookid, item.item.downloadurl, BookHelper.getInstance().getSafeDownLoadTempFile(mContext, item.item.bookid));
                                } else if (item.currentState == DownLoadInfo.EDownLoadState.EERROR) {
                                    DownLoadMgr.getInstance().addTask(item.item.bookid, item.item.downloadurl, BookHelper.getInstance().getSafeDownLoadTempFile(mContext, item.item.bookid));
                                    mProgressText.setText("下载中");
                                    mPauseBtn.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    });
                    // The cast truncates, so 99.7 is shown as 99.
                    int percent = (int) item.percent;
                    // Each state is tested on its own. A book in EDOWNLOADING at 100 percent or
                    // more matches no branch, so its progress views keep whatever they showed
                    // before.
                    if ((item.currentState == DownLoadInfo.EDownLoadState.EPAUSE)) {
                        Log.d("Status", "Pause");
                        mProgressBar.setProgress(percent);
                        maskText.setVisibility(View.VISIBLE);
                        mPauseBtn.setVisibility(View.VISIBLE);
                        mProgressText.setText("暂停中");
                    }
                    if ((item.currentState == DownLoadInfo.EDownLoadState.EDOWNLOADING) && (percent < ProgressMax)) {
                        Log.d("Status", "Downloading");
                        mProgressBar.setProgress(percent);
                        maskText.setVisibility(View.VISIBLE);
                        mPauseBtn.setVisibility(View.INVISIBLE);
                        mProgressText.setText(Integer.toString(percent) + "%");
                    }
                    // A finished book hides the whole mask, leaving only the cover and title.
                    if (item.currentState == DownLoadInfo.EDownLoadState.EFINISH) {
                        Log.d("Status", "Finish");
                        mProgressBar.setProgress(percent);
                        helper.setVisible(R.id.book_mask, false);
                    }
                    if (item.currentState == DownLoadInfo.EDownLoadState.EDOWNLOADED) {
                        mProgressBar.setProgress(ProgressMax);
                    }
                    if (item.currentState == DownLoadInfo.EDownLoadState.EUNZIP) {
                        mProgressBar.setProgress(ProgressMax);
                        mProgressText.setText("解压中");
                    }
                    if (item.currentState == DownLoadInfo.EDownLoadState.EERROR) {
                        mProgressBar.setProgress(0);
                        mProgressText.setText("错误");
                        mBookMainActivity.alertDialog.show();
                    }
                }
            }
        }
    }

    /**
     * Maps a book item to the download-books columns. getBookItemByCursor reads the same column
     * names back, including click_type for the clicktype field.
     */
    public static ContentValues getContentValuesByBookItem(BookList.Item item) {
        ContentValues values = new ContentValues();
        // vdir is left out of the values when it is null or empty.
        if (!TextUtils.isEmpty(item.vdir)) {
            values.put("vdir", item.vdir);
        }
        values.put("readcount", item.readcount);
        values.put("path", item.path);
        values.put("itemname", item.itemname);
        values.put("subtitle", item.subtitle);
        values.put("grade", item.grade);
        values.put("icon", item.icon);
        values.put("bookid", item.bookid);
        values.put("downloadurl", item.downloadurl);
        values.put("backup", item.backup);
        values.put("catalogueurl", item.catalogueurl);
        values.put("modifytime", item.modifytime);
        values.put("bookname", item.bookname);
        // These fields are put as Booleans. getBookItemByCursor reads them back as integers, where
        // any nonzero value is true.
        values.put("clickread", item.clickread);
        values.put("updateflag", item.updateflag);
        values.put("hiq", item.hiq);
        values.put("evaluation", item.evaluation);
        values.put("app_limit_version", item.app_limit_version);
        values.put("charge", item.charge);
        values.put("islogin_experience", item.islogin_experience);
        values.put("islogin_download", item.islogin_download);
        values.put("publish_bookid", item.publish_bookid);
        values.put("sdk_id", item.sdk_id);
        values.put("tape_click", item.tape_click);
        values.put("click_type", item.clicktype);
        return values;
    }

    /**
     * Reads only the current row, looking up each column by name. The caller moves the cursor and
     * closes it.
     */
    public static BookList.Item getBookItemByCursor(Cursor cursor) {
        BookList.Item myitem = new BookList.Item();

        myitem.vdir = (cursor.getString(cursor.getColumnIndex("vdir")));
        myitem.readcount = (cursor.getInt(cursor.getColumnIndex("readcount")));
        myitem.path = (cursor.getString(cursor.getColumnIndex("path")));
        myitem.itemname = (cursor.getString(cursor.getColumnIndex("itemname")));
        myitem.subtitle = (cursor.getString(cursor.getColumnIndex("subtitle")));
        myitem.grade = (cursor.getString(cursor.getColumnIndex("grade")));
        myitem.icon = (cursor.getString(cursor.getColumnIndex("icon")));
        myitem.bookid = (cursor.getString(cursor.getColumnIndex("bookid")));
        myitem.downloadurl = (cursor.getString(cursor.getColumnIndex("downloadurl")));
        myitem.backup = (cursor.getString(cursor.getColumnIndex("backup")));
        myitem.catalogueurl = (cursor.getString(cursor.getColumnIndex("catalogueurl")));
        myitem.modifytime = (cursor.getString(cursor.getColumnIndex("modifytime")));
        myitem.bookname = (cursor.getString(cursor.getColumnIndex("bookname")));
        myitem.clickread = (cursor.getInt(cursor.getColumnIndex("clickread")) != 0);
        myitem.updateflag = (cursor.getInt(cursor.getColumnIndex("updateflag")) != 0);
        myitem.hiq = (cursor.getInt(cursor.getColumnIndex("hiq")) != 0);
        myitem.evaluation = (cursor.getInt(cursor.getColumnIndex("evaluation")) != 0);
        myitem.app_limit_version = (cursor.getString(cursor.getColumnIndex("app_limit_version")));
        myitem.charge = (cursor.getInt(cursor.getColumnIndex("charge")) != 0);
        myitem.islogin_experience = (cursor.getInt(cursor.getColumnIndex("islogin_experience")) != 0);
        myitem.islogin_download = (cursor.getInt(cursor.getColumnIndex("islogin_download")) != 0);
        myitem.publish_bookid = (cursor.getString(cursor.getColumnIndex("publish_bookid")));
        myitem.sdk_id = (cursor.getString(cursor.getColumnIndex("sdk_id")));
        myitem.tape_click = (cursor.getInt(cursor.getColumnIndex("tape_click")));
        myitem.clicktype = (cursor.getString(cursor.getColumnIndex("click_type")));
        return myitem;
    }

    /**
     * Stores the book's row right away but only queues the download. It starts the next time this
     * activity runs onResume, which hands each queued item to DownLoadMgr.
     */
    public static void startDownLoad(BaseActivity context, BookList.Item item) {
        context.getContentResolver().insert(LtUri.downLoadBooksUri, getContentValuesByBookItem(item));
        mAutoDownloadList.add(item);
    }

    private void initRecyclerView(BookMainActivity activity) {
        coverListAdapter = new BookMainCoverListAdapter(this, R.layout.layout_book_cover_item);
        mCoverRecyclerView = activity.findViewById(R.id.book_main_cover_list);
        mMainToolbar = findViewById(R.id.book_main_toolbar);
        mMainToolbar.setBackground(getResources().getColor(R.color.white));
        mMainToolbar.bringToFront();
        mMainToolbar.setFitsSystemWindows(true);
        mMainToolbar.setClipToPadding(false);
        // The adapter starts with the empty mMyBooks and is filled when LoadBooksTask posts back.
        coverListAdapter.setNewData(mMyBooks);
        // Three columns, so the add tile at list index 0 is the first cell of the first row.
        mCoverRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        mCoverRecyclerView.setAdapter(coverListAdapter);
        // Fades the toolbar background in as the list scrolls through the banner height, with
        // alpha = Y / bannerHeight x 255. For example, Y 200 over a 400 px banner gives 127. Past
        // the banner the background is white and the title black. While bannerHeight is still 0, Y
        // is 0 and 0/0 is NaN, which casts to an alpha of 0.
        mCoverRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (bannerHeight == 0) {
                    bannerHeight = mBanner.getMeasuredHeight();
                }
                Log.e("banner height", String.valueOf(bannerHeight));
                int Y = recyclerView.computeVerticalScrollOffset();
                Log.e("Y", String.valueOf(Y));
                if (Y <= bannerHeight) {
                    float alpha = (float) Y / (float) bannerHeight * 255;
                    int color = getResources().getColor(R.color.white);
                    mMainToolbar.setTitleColor(color);
                    mMainToolbar.setBackgroundColor(Color.argb((int) alpha, Color.red(color), Color.green(color), Color.blue(color)));
                } else {
                    mMainToolbar.setBackground(getResources().getColor(R.color.white));
                    mMainToolbar.setTitleColor(getResources().getColor(R.color.black));
                }
            }
        });
    }

    /**
     * Toggles edit mode and animates the delete buttons of the book tiles that are laid out now.
     * findViewByPosition returns null for cells off screen, and those take the mode from the
     * adapter when they are next bound. The add tile and the demo book are skipped.
     */
    public void editBook() {
        int itemCount = coverListAdapter.getItemCount();
        Log.e("ItemCount", Integer.toString(itemCount));
        int headerViewCount = coverListAdapter.getHeaderViewsCount();
        Log.e("HeaderViewCount", Integer.toString(headerViewCount));
        EnableEdit ^= true;
        // No header with an edit button is set up on this screen, so there may be none to label.
        if (headerEditBtn != null)
            headerEditBtn.setText(getString(EnableEdit ? R.string.cancel_edit : R.string.edit));
        int visibility = EnableEdit ? View.VISIBLE : View.GONE;
        // With no header views the loop starts at position 0 and reads list index i for position
        // i, up to the adapter's item count.
        for (int i = (headerViewCount + headerViewCount); i < itemCount; i++) {
            MyBookInfo bookInfo = coverListAdapter.getItem(i - headerViewCount);
            Log.e("BookInfo", bookInfo.item != null ? bookInfo.item.bookid : "NULL");
            if ((bookInfo.item != null) && (!BookHelper.getInstance().isDemo(bookInfo.item.bookid))) {
                Log.e("BookInfo", bookInfo.item.bookid);
                View view = mCoverRecyclerView.getLayoutManager().findViewByPosition(i);
                if (view != null) {
                    ImageView deleteButton = view.findViewById(R.id.book_select);
                    if (deleteButton != null) {
                        Log.e("ImageView", "Get Delete Button");
                        // Showing: make the button visible, then play scale_in, which keeps its
                        // end scale. Hiding: play scale_out, then set the button GONE.
                        if (EnableEdit) {
                            deleteButton.setVisibility(visibility);
                            deleteButton.clearAnimation();
                            deleteButton.startAnimation(scale_in);
                        } else {
                            deleteButton.clearAnimation();
                            deleteButton.startAnimation(scale_out);
                            deleteButton.setVisibility(visibility);
                        }
                    }
                }
            } else {
                Log.e("BookInfo", "NULL");
            }
        }
    }

}
