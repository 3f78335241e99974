/*
 * Shows the user's downloaded books as a three-column grid of cover tiles and moves each tile
 * through download, unzip, finish and delete. On each resume LoadBooksTask reads the
 * download-books provider off the main thread, builds a MyBookInfo for each row (or a single demo
 * tile when there are none) and hands that list to the adapter. DownLoadEvent posts from the event
 * bus update a tile's state and percent in place, start UnZipBookTask once a download completes,
 * or wait in mPendingEvents until the next load contains that book. DeleteBookTask removes the
 * provider row, the download task and the files after a confirmation dialog. EnableEdit, toggled
 * by a long press, switches tiles between reading and deleting.
 */
package com.lt.box.book.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lt.box.R;
import com.lt.box.book.BookHelper;
import com.lt.box.book.bean.BookList;
import com.lt.box.book.downLoad.DownLoadEvent;
import com.lt.box.book.downLoad.DownLoadInfo;
import com.lt.box.book.downLoad.DownLoadMgr;
import com.lt.box.book.sql.LtUri;
import com.lt.box.comm.base.BaseActivity;
import com.lt.box.comm.base.WeakAsyncTask;
import com.lt.box.comm.utils.MD5;
import com.lt.box.comm.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.progress.ProgressMonitor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BookMainCoverListFragment extends Fragment {
    private static final String TAG = BookMainCoverListFragment.class.getSimpleName();

    /**
     * The host activity, cast in onCreate; used for the adapter, the load and delete tasks, the
     * delete progress dialog and the edit-mode animations.
     */
    private BookMainActivity2 activity;
    private RecyclerView mCoverRecyclerView;
    private BookMainCoverListAdapter coverListAdapter;
    /**
     * The most recent load, kept so that loadMyBooks can cancel it before starting another.
     */
    private LoadBooksTask mTask;

    /**
     * Tile data in grid order. LoadBooksTask replaces the whole list, download events and the
     * unzip task change entries in it, and DeleteBookTask removes entries on the main thread.
     */
    public List<MyBookInfo> mMyBooks = new ArrayList<>();

    /**
     * The last event of each book that had no tile yet, applied once LoadBooksTask has put the
     * tiles there: a download can end before the list that shows it has reloaded.
     */
    private Map<String, DownLoadEvent> mPendingEvents = new HashMap<>();

    /**
     * Edit mode, flipped by editBook. convert reads it for each bound tile's delete-button
     * visibility, and while it is true a click on a finished cover deletes the book instead of
     * opening it.
     */
    private boolean EnableEdit = false;

    /**
     * One grid tile: the book row, or null for the add tile, plus the live download state and
     * percent that the adapter draws.
     */
    public static class MyBookInfo implements Comparable<MyBookInfo> {

        /**
         * A null item leaves the field null, which the adapter draws as the add tile.
         */
        public MyBookInfo(BookList.Item item) {
            if (item != null) {
                this.item = item;
            }
        }

        public MyBookInfo() {

        }

        /**
         * Returns 0 for every pair, so Collections.sort, being stable, leaves the list in the
         * cursor's bookid ascending order.
         */
        @Override
        public int compareTo(@NonNull MyBookInfo o) {
            return 0;
        }

        public BookList.Item item;
        /**
         * Starts as paused; creatMyBook, download events and the unzip task overwrite it.
         */
        DownLoadInfo.EDownLoadState currentState = DownLoadInfo.EDownLoadState.EPAUSE;
        /**
         * Download percentage taken from the latest event with a nonzero total; the adapter
         * truncates it to an int for the bar and text.
         */
        float percent;
    }

    public static BookMainCoverListFragment newInstance() {
        BookMainCoverListFragment fragment = new BookMainCoverListFragment();

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        // The cast needs a BookMainActivity2 host; any other activity throws ClassCastException
        // here.
        activity = (BookMainActivity2) getActivity();
        // Registered in onCreate and unregistered in onDestroy. Events that arrive before a load
        // has put their book in the list wait in mPendingEvents.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_book_main_cover_list, container, false);
        mCoverRecyclerView = root.findViewById(R.id.book_main_cover_list);
        // The adapter starts on the current mMyBooks, which stays empty until the first load
        // started in onResume finishes.
        coverListAdapter = new BookMainCoverListAdapter(activity, R.layout.layout_book_cover_item);
        coverListAdapter.setNewData(mMyBooks);
        // Three covers per row.
        mCoverRecyclerView.setLayoutManager(new GridLayoutManager(activity, 3));

        mCoverRecyclerView.setAdapter(coverListAdapter);


        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // Reloads on every resume, so books added or deleted elsewhere appear when the user comes
        // back.
        loadMyBooks();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        EventBus.getDefault().unregister(this);
    }

    /**
     * Asks any earlier load to cancel, then runs the new one on the thread pool so it runs
     * alongside unzip and delete tasks instead of queueing behind them on AsyncTask's serial
     * executor.
     */
    public void loadMyBooks() {
        if (mTask != null) {
            mTask.cancel(true);
        }
        mTask = new LoadBooksTask(activity);
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Delivered on the main thread, so it may change mMyBooks and the adapter directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void downloadEvent(DownLoadEvent event) {
        if (event == null) {
            return;
        }

        DownLoadInfo info = event.mInfo;
        // The log guards a zero totel the same way the percent update below does.
        Log.i(TAG, "state: " + info.state + ", percent: " + (info.totel == 0 ? 0 : info.progress * 100 / info.totel));

        // Matched by bookid; add tiles without an item never match.
        MyBookInfo book = getMyBook(info.bookId);

        if (book != null) {
            book.currentState = info.state;

            // A zero total keeps the previous percent, so an event sent before the size is known
            // never divides by zero.
            if (event.mInfo.totel != 0) {

                // For example, progress 300 of totel 1200 gives 300 * 100 / 1200 = 25, so percent
                // becomes 25.
                book.percent = (float) ((event.mInfo.progress * 100) / event.mInfo.totel);
            }

            // A completed download starts extraction at once; the unzip task then moves the state
            // to EUNZIP and on to EFINISH or EERROR.
            if (book.currentState == DownLoadInfo.EDownLoadState.EDOWNLOADED) {
                new UnZipBookTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, book);
            }
        } else {
            // For a book not in the list yet, only this latest event is kept; the next
            // LoadBooksTask replays it in onPostExecute.
            mPendingEvents.put(info.bookId, event);
        }
        // notifyBookChanged ignores null, so nothing is redrawn for an event left pending.
        notifyBookChanged(book);
    }

    /**
     * Linear search over the tiles; returns the first one with a matching bookid, or null.
     */
    private MyBookInfo getMyBook(String bookId) {
        for (int i = 0; i < mMyBooks.size(); i++) {
            final MyBookInfo myBook = mMyBooks.get(i);
            if (myBook.item != null && myBook.item.bookid.equals(bookId))
                return myBook;
        }
        return null;
    }

    /**
     * Static nested class; the fragment goes in through WeakAsyncTask's constructor and comes back
     * as the first argument of each callback. It changes the shared MyBookInfo from the background
     * thread and uses publishProgress to get the tile redrawn.
     */
    private static class UnZipBookTask extends WeakAsyncTask<MyBookInfo, Void, Boolean, BookMainCoverListFragment> {
        private MyBookInfo currentBook;

        public UnZipBookTask(BookMainCoverListFragment bookMainCoverListFragment) {
            super(bookMainCoverListFragment);
        }

        @Override
        protected Boolean doInBackground(final BookMainCoverListFragment fragment, MyBookInfo[] books) {
            // Only the first book is handled; downloadEvent passes exactly one.
            currentBook = books[0];
            // update Unzip State
            currentBook.currentState = DownLoadInfo.EDownLoadState.EUNZIP;

            // Redraws the tile with the unzip label before extraction begins.
            publishProgress();

            // The archive is the book's temp download file, and it is extracted into the directory
            // that holds it.
            File zipFile = BookHelper.getInstance().getSafeDownLoadTempFile(fragment.getContext(), currentBook.item.bookid);
            String outFileDir = zipFile.getParentFile().getAbsolutePath();
            try {
                ZipFile unzipFile = Tools.unzipFile(zipFile, outFileDir);
                // Wait until the extraction has finished; its outcome is then the monitor's result
                while (unzipFile.getProgressMonitor().getState() != ProgressMonitor.STATE_READY) {
                    Thread.sleep(10);
                }

                // A monitor result that is neither success nor error leaves the state at EUNZIP.
                if (unzipFile.getProgressMonitor().getResult() == ProgressMonitor.RESULT_SUCCESS)
                    currentBook.currentState = DownLoadInfo.EDownLoadState.EFINISH;
                else if (unzipFile.getProgressMonitor().getResult() == ProgressMonitor.RESULT_ERROR)
                    currentBook.currentState = DownLoadInfo.EDownLoadState.EERROR;

                // The archive is deleted once extraction has stopped, whether it succeeded or not.
                zipFile.delete();
                // Second redraw; when the state is EFINISH, onProgressUpdate also shows the
                // completion toast.
                publishProgress();
            } catch (Exception e) {
                Log.w(TAG, e.getMessage());
                e.printStackTrace();
                // An archive that cannot be opened is an error too; onPostExecute refreshes the
                // tile.
                currentBook.currentState = DownLoadInfo.EDownLoadState.EERROR;
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(BookMainCoverListFragment fragment, Boolean aBoolean) {
            super.onPostExecute(fragment, aBoolean);

            fragment.notifyBookChanged(currentBook);
        }

        @Override
        protected void onProgressUpdate(BookMainCoverListFragment fragment, Void[] values) {
            super.onProgressUpdate(fragment, values);
            fragment.notifyBookChanged(currentBook);

            // Only the publish after a successful extraction reaches this branch. The toast text
            // is the grade, then the book name, then the completion string.
            if(currentBook.currentState == DownLoadInfo.EDownLoadState.EFINISH){
                StringBuilder toastContent = new StringBuilder(currentBook.item.grade)
                        .append(currentBook.item.bookname).append(fragment.getString(R.string.DownloadComplete));
                Toast.makeText(fragment.getContext(), toastContent.toString(), Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Swaps in a whole new list, after a load or a delete, and redraws every tile.
     */
    private void notifyBooksDataChanged(List<MyBookInfo> books) {
        mMyBooks = books;
        coverListAdapter.setNewData(books);
        coverListAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces the entry that has the same bookid with the given object and redraws only that
     * position, passing the book as the payload. book.item must be non-null. A book no longer in
     * the list, for example one deleted during unzip, is ignored.
     */
    public void notifyBookChanged(MyBookInfo book) {
        Log.i(TAG, "notifyBookChanged");
        if (book != null) {

            Log.d("Book List Size", Integer.toString(mMyBooks.size()));
            for (int index = 0; index < mMyBooks.size(); ++index) {
                MyBookInfo info = mMyBooks.get(index);
                if (info.item != null && info.item.bookid.equals(book.item.bookid)) {
                    Log.d(TAG, "Index: " + Integer.toString(index));
                    mMyBooks.set(index, book);
                    coverListAdapter.notifyItemChanged(index, book);
                    break;
                }
            }
        }
    }

    /**
     * Inner class, so onPostExecute can reach the fragment's list and adapter; myBooks is filled
     * on the background thread and handed over only in onPostExecute.
     */
    private class LoadBooksTask extends WeakAsyncTask<Void, Void, Void, BaseActivity> {
        ArrayList<MyBookInfo> myBooks = new ArrayList<>();

        public LoadBooksTask(BaseActivity baseActivity) {
            super(baseActivity);
        }

        /**
         * Picks a starting state from what is on disk. The demo book is finished. A leftover temp
         * download file means a paused partial download, and it is checked before the book JSON,
         * so it wins when both exist. Book JSON alone means finished. With neither, the default
         * paused state stays.
         */
        MyBookInfo creatMyBook(Context context, BookList.Item item) {
            MyBookInfo myBook = new MyBookInfo();
            myBook.item = item;
            if (BookHelper.getInstance().isDemo(item.bookid)) {
                myBook.currentState = DownLoadInfo.EDownLoadState.EFINISH;
            } else {
                if (BookHelper.getInstance().checkDownLoadTempFileExist(context, item.bookid)) {
                    myBook.currentState = DownLoadInfo.EDownLoadState.EPAUSE;
                } else if (BookHelper.getInstance().getBookJson(context, item.bookid) != null) {
                    myBook.currentState = DownLoadInfo.EDownLoadState.EFINISH;
                }
            }
            return myBook;
        }

        @Override
        protected Void doInBackground(BaseActivity activity, Void[] voids) {
            // Cleared so each run starts from an empty list.
            myBooks.clear();

            Context appContext = activity.getApplicationContext();
            // A null projection returns every column, which getBookItemByCursor needs because it
            // reads each one by name.
            Cursor cursor = appContext.getContentResolver().query(LtUri.downLoadBooksUri, null, null, null, "bookid ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    BookList.Item item = getBookItemByCursor(cursor);
                    myBooks.add(creatMyBook(appContext, item));
                }
                cursor.close();

                Collections.sort(myBooks);
            }

            // With no downloaded books, or a null cursor, the grid shows the demo book alone
            // instead of staying empty.
            if (myBooks.size() == 0) {
                myBooks.add(creatMyBook(appContext, BookHelper.getInstance().getDemoBookItem(appContext)));
            }
            return null;
        }

        @Override
        protected void onPostExecute(BaseActivity activity, Void aVoid) {
            super.onPostExecute(activity, aVoid);

            // The task's list becomes mMyBooks first, so the events replayed next can find their
            // books.
            notifyBooksDataChanged(myBooks);
            // The events are copied and the map cleared before the replay, because downloadEvent
            // puts any still-unmatched event back into mPendingEvents; iterating the map while it
            // changes would throw ConcurrentModificationException.
            List<DownLoadEvent> events = new ArrayList<>(mPendingEvents.values());
            mPendingEvents.clear();
            for (DownLoadEvent event : events) {
                downloadEvent(event);
            }
        }
    }

    /**
     * Draws three kinds of tile: the add tile when item is null, the demo book, and a downloaded
     * book whose mask, progress bar and text follow currentState.
     */
    private class BookMainCoverListAdapter extends BaseQuickAdapter<MyBookInfo, BaseViewHolder> {
        /**
         * Full scale of the bar, and the percent at which a download counts as complete for the
         * mask click and the downloading branch.
         */
        private int ProgressMax = 100;

        private BookMainActivity2 mBookMainActivity;

        public BookMainCoverListAdapter(BookMainActivity2 activity,
                                        int layoutResId) {

            super(layoutResId);
            mBookMainActivity = activity;
        }

        @Override
        protected void convert(@NonNull BaseViewHolder helper, MyBookInfo item) {
            final ImageView bookImage = helper.getView(R.id.book_image);
            final ImageView mDeleteBtn = helper.getView(R.id.book_select);
            final View mProgressView = helper.getView(R.id.book_mask);
            // Reset on every bind because the holder may be recycled from another tile.
            mDeleteBtn.setImageResource(R.mipmap.ic_btn_src_book_close);
            final ImageView mPauseBtn = helper.getView(R.id.book_download_pause);
            final ProgressBar mProgressBar = helper.getView(R.id.book_progress);
            final TextView mProgressText = helper.getView(R.id.book_progress_text);

            if (item.item == null) {
                helper.setVisible(R.id.book_title, false);
                helper.setVisible(R.id.book_price, false);
                // Hide delete button
                helper.setVisible(R.id.book_select, false);
                helper.setVisible(R.id.book_add, true);
                helper.setVisible(R.id.book_mask, false);
                helper.setVisible(R.id.book_download_progress, false);
                bookImage.setLongClickable(false);
                // The add tile reacts only in edit mode, where a tap toggles edit mode off again
                // through editBook.
                bookImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (EnableEdit)
                            editBook();
                    }
                });
            } else if (BookHelper.getInstance().isDemo(item.item.bookid)) {
                helper.setVisible(R.id.book_select, false);
                helper.setVisible(R.id.book_price, false);
                helper.setVisible(R.id.book_title, true);
                helper.setVisible(R.id.book_add, false);
                helper.setVisible(R.id.book_mask, false);
                helper.setVisible(R.id.book_download_progress, false);
                helper.setText(R.id.book_title, "样例书");

                // 显示样例书的封面
                String demoCoverFilePath = BookHelper.getInstance().getDemoBookCachePath(mContext);
                // The demo cover is the title.jpg file inside the demo book's cache directory.
                demoCoverFilePath += File.separator + "title.jpg";
                try {
                    // The try catches exceptions thrown while the request is set up, for example
                    // Glide refusing an activity that is already destroyed.
                    Glide.with(mBookMainActivity).load(demoCoverFilePath).into(bookImage);

                    bookImage.setLongClickable(false);
                    bookImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap on the demo tile opens the reader directly with the demo book
                            // id, with no download-state check.
                            Intent readIntent = new Intent(mContext, ClickReadActivity.class);
                            readIntent.putExtra(mContext.getString(R.string.click_read_book_Id), BookHelper.getInstance().getDemoBookID());
                            mContext.startActivity(readIntent);
                        }
                    });
                } catch (Exception ex) {
                    Log.w(TAG, ex.getMessage());
                }
            } else {
                helper.setVisible(R.id.book_add, false);
                // The mask and the progress are shown first on every bind because recycled views may
                // carry the hidden state from a finished book or the demo tile. Only EFINISH hides
                // the mask again below.
                helper.setVisible(R.id.book_mask, true);
                helper.setVisible(R.id.book_download_progress, true);

                Log.d(TAG, "DownloadState: " + item.currentState.toString());

                // Cover from the item's icon, with default_icon as the fallback.
                BookHelper.getInstance().setImageView(mContext, bookImage, item.item.icon, R.mipmap.default_icon, false);

                final String gradeName = item.item.grade;
                // Grade and book name are joined with no separator, so the grade's length marks
                // where the coloured spans end.
                final String bookTitle = gradeName + item.item.bookname;
                final TextView title = helper.getView(R.id.book_title);

                if (title != null) {
                    Log.d("String", "Get It");
                    SpannableStringBuilder style = new SpannableStringBuilder(bookTitle);
                    // Only the grade prefix, 0 to gradeName.length(), is coloured. For a grade of 3
                    // characters, characters 0 to 2 get the theme background and the text colour.
                    style.setSpan(new BackgroundColorSpan(mContext.getResources().getColor(R.color.theme_color)), 0, gradeName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    style.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.click_read_text_color)), 0, gradeName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                    title.setText(style);
                    title.setVisibility(View.VISIBLE);
                }

                // Invisible rather than gone when not editing, so the tile keeps its layout space;
                // editBook uses GONE for views that are already on screen.
                mDeleteBtn.setVisibility(EnableEdit ? View.VISIBLE : View.INVISIBLE);
                // Delete button
                mDeleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteBook(item);
                    }
                });

                bookImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only finished books react to a tap; tiles that are downloading,
                        // unzipping or in error ignore it and use the mask instead.
                        if (item.currentState == DownLoadInfo.EDownLoadState.EFINISH) {
                            if (!EnableEdit) {
                                SharedPreferences.Editor preferences = mContext.getSharedPreferences("Buy", Context.MODE_PRIVATE).edit();
                                // Before the catalog opens, the book is marked true in the Buy
                                // preferences under the MD5 of its bookid and recorded in the
                                // my-books provider using BookMainActivity's column mapping.
                                preferences.putBoolean(MD5.getMD5(item.item.bookid), true);
                                preferences.apply();
                                mContext.getContentResolver().insert(LtUri.myBooksUri, BookMainActivity.getContentValuesByBookItem(item.item));
                                Intent intent = new Intent(mContext, BookCatalogActivity.class);
                                intent.putExtra(getString(R.string.click_read_book_Id), item.item.bookid);
                                intent.putExtra("Item", item.item);
                                startActivity(intent);
                            } else
                                deleteBook(item);
                        }
                    }
                });

                bookImage.setLongClickable(true);
                bookImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Log.i("Long Click", item.item.bookname);
                        // A long press on any downloaded cover toggles edit mode and consumes the
                        // event.
                        editBook();
                        return true;
                    }
                });

                mProgressView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("Clicked", "This is a progress view");

                        // Mask taps act only below 100 percent. Downloading calls
                        // DownLoadMgr.remove for the book; paused or error queues it again into
                        // the same temp file. The label and the pause icon change at once, before
                        // any event arrives.
                        if (item.percent < ProgressMax) {
                            if (item.currentState == DownLoadInfo.EDownLoadState.EDOWNLOADING) {
                                DownLoadMgr.getInstance().remove(item.item.bookid);
                            } else if (item.currentState == DownLoadInfo.EDownLoadState.EPAUSE) {
                                mPauseBtn.setVisibility(View.INVISIBLE);
                                mProgressText.setText("下载中");
                                DownLoadMgr.getInstance().addTask(item.item.bookid, item.item.downloadurl,
                                        BookHelper.getInstance().getSafeDownLoadTempFile(mContext, item.item.bookid));
                            } else if (item.currentState == DownLoadInfo.EDownLoadState.EERROR) {
                                DownLoadMgr.getInstance().addTask(item.item.bookid, item.item.downloadurl,
                                        BookHelper.getInstance().getSafeDownLoadTempFile(mContext, item.item.bookid));
                                mProgressText.setText("下载中");
                                mPauseBtn.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                });
                // Truncated, so a percent of 42.7 draws 42.
                int progress = (int) item.percent;

                // At most one of the blocks below runs, since currentState holds one value. A
                // downloading tile at 100 percent or more runs none of them and keeps what the
                // earlier part of this bind left.
                if (item.currentState == DownLoadInfo.EDownLoadState.EPAUSE) {
                    Log.d("Status", "Pause");
                    mProgressBar.setProgress(progress);
                    mProgressView.setVisibility(View.VISIBLE);
                    mPauseBtn.setVisibility(View.VISIBLE);
                    mProgressText.setText("暂停中");
                }

                if (item.currentState == DownLoadInfo.EDownLoadState.EDOWNLOADING && progress < ProgressMax) {
                    Log.d("Status", "Downloading");
                    mProgressBar.setProgress(progress);
                    mProgressView.setVisibility(View.VISIBLE);
                    mPauseBtn.setVisibility(View.INVISIBLE);
                    // For example, progress 42 shows 42%.
                    mProgressText.setText(Integer.toString(progress) + "%");
                }

                if (item.currentState == DownLoadInfo.EDownLoadState.EFINISH) {
                    Log.d("Status", "Finish");
                    mProgressBar.setProgress(progress);
                    // The only state that hides the mask, uncovering a cover that can be opened.
                    helper.setVisible(R.id.book_mask, false);
                }

                if (item.currentState == DownLoadInfo.EDownLoadState.EDOWNLOADED) {
                    // Full bar while the unzip task starts; the text stays as the earlier bind
                    // left it.
                    mProgressBar.setProgress(ProgressMax);
                }

                if (item.currentState == DownLoadInfo.EDownLoadState.EUNZIP) {
                    mProgressBar.setProgress(ProgressMax);
                    mProgressText.setText("解压中");
                }

                if (item.currentState == DownLoadInfo.EDownLoadState.EERROR) {
                    // Bar reset to 0; a tap on the mask then restarts the download.
                    mProgressBar.setProgress(0);
                    mProgressText.setText("错误");
                }
            }
        }
    }

    /**
     * Asks first. Only the positive button starts DeleteBookTask, and it shows the host's progress
     * dialog until the task finishes.
     */
    private void deleteBook(final MyBookInfo book) {
        new AlertDialog.Builder(getContext()).setMessage("确定要删除这本书？").setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.showProgress("正在删除...");
                final DeleteBookTask task = new DeleteBookTask(activity);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, book);
            }
        }).create().show();
    }

    /**
     * An empty list is reloaded so the demo tile comes back; otherwise the shortened list is
     * redrawn as a whole.
     */
    private void deleteBookSuc() {

        if(mMyBooks.size() == 0){
            loadMyBooks();
        }else {
            notifyBooksDataChanged(mMyBooks);
        }
    }

    /**
     * Inner class so onPostExecute can update mMyBooks; runs the removal off the main thread and
     * keeps the book for that update.
     */
    private class DeleteBookTask extends WeakAsyncTask<MyBookInfo, Void, Boolean, BaseActivity> {
        private MyBookInfo currentBook;

        public DeleteBookTask(BaseActivity baseActivity) {
            super(baseActivity);
        }

        @Override
        protected Boolean doInBackground(final BaseActivity activity, MyBookInfo[] myBookInfos) {
            MyBookInfo item = myBookInfos[0];
            currentBook = item;
            // Removes the provider row first, then the download task, then the book's directory on
            // storage.
            activity.getContentResolver().delete(LtUri.downLoadBooksUri, "bookid=?", new String[]{item.item.bookid});
            DownLoadMgr.getInstance().remove(item.item.bookid);

            File bookDir = BookHelper.getInstance().getSafeBookDirInSD(activity, item.item.bookid);
            Tools.deleteFiles(bookDir);
            return true;
        }

        @Override
        protected void onPostExecute(BaseActivity activity, Boolean aBoolean) {
            super.onPostExecute(activity, aBoolean);
            // When the host is gone or finishing, the list is left alone, although the row and the
            // files are already removed by then.
            if (activity != null && !activity.isFinishing()) {
                activity.hideProgress();
                if (aBoolean) {
                    // The shared list the adapter is bound to changes here, on the main thread. The
                    // adapter is only refreshed in deleteBookSuc.
                    mMyBooks.remove(currentBook);
                    // The removal above matches by identity, because MyBookInfo does not override
                    // equals, so it removes the exact tile object that was passed to deleteBook.
                    deleteBookSuc();
                } else {
                    activity.toast("删除失败，请重试");
                }
            }
        }
    }

    /**
     * Maps a book item to provider columns by name; the clicktype field goes to the click_type
     * column. vdir is put only when non-empty, so an empty or null value leaves that column out of
     * the values.
     */
    public static ContentValues getContentValuesByBookItem(BookList.Item book) {
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(book.vdir)) {
            values.put("vdir", book.vdir);
        }
        values.put("readcount", book.readcount);
        values.put("path", book.path);
        values.put("itemname", book.itemname);
        values.put("subtitle", book.subtitle);
        values.put("grade", book.grade);
        values.put("icon", book.icon);
        values.put("bookid", book.bookid);
        values.put("downloadurl", book.downloadurl);
        values.put("backup", book.backup);
        values.put("catalogueurl", book.catalogueurl);
        values.put("modifytime", book.modifytime);
        values.put("bookname", book.bookname);
        values.put("clickread", book.clickread);
        values.put("updateflag", book.updateflag);
        values.put("hiq", book.hiq);
        values.put("evaluation", book.evaluation);
        values.put("app_limit_version", book.app_limit_version);
        values.put("charge", book.charge);
        values.put("islogin_experience", book.islogin_experience);
        values.put("islogin_download", book.islogin_download);
        values.put("publish_bookid", book.publish_bookid);
        values.put("sdk_id", book.sdk_id);
        values.put("tape_click", book.tape_click);
        values.put("click_type", book.clicktype);

        return values;
    }

    public static BookList.Item getBookItemByCursor(Cursor cursor) {
        BookList.Item item = new BookList.Item();
        // Each column is looked up by name, so every column read here must be in the cursor.
        item.vdir = cursor.getString(cursor.getColumnIndex("vdir"));
        item.readcount = cursor.getInt(cursor.getColumnIndex("readcount"));
        item.path = cursor.getString(cursor.getColumnIndex("path"));
        item.itemname = cursor.getString(cursor.getColumnIndex("itemname"));
        item.subtitle = cursor.getString(cursor.getColumnIndex("subtitle"));

        // 书籍年级
        item.grade = cursor.getString(cursor.getColumnIndex("grade"));

        // 书籍封面
        item.icon = cursor.getString(cursor.getColumnIndex("icon"));
        item.bookid = cursor.getString(cursor.getColumnIndex("bookid"));
        item.downloadurl = cursor.getString(cursor.getColumnIndex("downloadurl"));
        item.backup = cursor.getString(cursor.getColumnIndex("backup"));
        item.catalogueurl = cursor.getString(cursor.getColumnIndex("catalogueurl"));
        item.modifytime = cursor.getString(cursor.getColumnIndex("modifytime"));
        item.bookname = cursor.getString(cursor.getColumnIndex("bookname"));

        // 判断书籍的属性
        item.clickread = (cursor.getInt(cursor.getColumnIndex("clickread")) != 0);
        item.updateflag = (cursor.getInt(cursor.getColumnIndex("updateflag")) != 0);
        item.hiq = (cursor.getInt(cursor.getColumnIndex("hiq")) != 0);
        item.evaluation = (cursor.getInt(cursor.getColumnIndex("evaluation")) != 0);

        item.app_limit_version = cursor.getString(cursor.getColumnIndex("app_limit_version"));

        // 是否书籍收费
        item.charge = (cursor.getInt(cursor.getColumnIndex("charge")) != 0);

        // 是否登录体验和登录下载
        item.islogin_experience = (cursor.getInt(cursor.getColumnIndex("islogin_experience")) != 0);
        item.islogin_download = (cursor.getInt(cursor.getColumnIndex("islogin_download")) != 0);

        item.publish_bookid = cursor.getString(cursor.getColumnIndex("publish_bookid"));
        item.sdk_id = cursor.getString(cursor.getColumnIndex("sdk_id"));
        // tape_click is kept as an int, not turned into a flag.
        item.tape_click = cursor.getInt(cursor.getColumnIndex("tape_click"));
        item.clicktype = cursor.getString(cursor.getColumnIndex("click_type"));
        return item;
    }

    /**
     * Toggles edit mode and animates the delete buttons of tiles that are laid out now. Off-screen
     * positions get no call and pick up EnableEdit from convert when they are next bound.
     */
    public void editBook() {
        int totalItem = coverListAdapter.getItemCount();
        Log.e("ItemCount", Integer.toString(totalItem));

        // Header views shift adapter positions, so data indexes are taken as the position minus
        // the header count.
        int headerCount = coverListAdapter.getHeaderViewsCount();
        Log.e("HeaderViewCount", Integer.toString(headerCount));
        int position = headerCount;
        int end = totalItem;
        int choice = View.VISIBLE;

        EnableEdit = !EnableEdit;

        if (EnableEdit == true) {
            choice = View.VISIBLE;
        } else {
            choice = View.GONE;
        }

        for (position = headerCount + headerCount; position < end; position++) {
            MyBookInfo book = coverListAdapter.getItem(position - headerCount);
            Log.i("BookInfo", book.item.bookid);
            // The add tile and the demo book never get a delete button.
            if (book.item != null && !BookHelper.getInstance().isDemo(book.item.bookid)) {
                Log.i("BookInfo", book.item.bookid);
                // findViewByPosition returns null for positions without a laid-out view, and the
                // check below skips those.
                View coverView = mCoverRecyclerView.getLayoutManager().findViewByPosition(position);
                if (coverView != null) {
                    ImageView mDeleteBtn =
                            coverView.findViewById(R.id.book_select);

                    if (mDeleteBtn != null) {
                        Log.e("ImageView", "Get Delete Button");
                        // clearAnimation stops any animation left from an earlier toggle. Showing
                        // sets the button visible before the scale-in starts; hiding starts the
                        // scale-out and then sets it GONE.
                        if (EnableEdit == true) {
                            mDeleteBtn.setVisibility(choice);
                            mDeleteBtn.clearAnimation();
                            mDeleteBtn.startAnimation(activity.scale_in);
                        } else {
                            mDeleteBtn.clearAnimation();
                            mDeleteBtn.startAnimation(activity.scale_out);
                            mDeleteBtn.setVisibility(choice);
                        }
                    }
                }
            } else {
                Log.w("BookInfo", "NULL");
            }
        }
    }
}
