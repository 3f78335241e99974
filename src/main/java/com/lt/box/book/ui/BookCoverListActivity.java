/*
 * Lists the books available for download in a three-column grid and lets the user pick several of
 * them for download. onCreate reads the saved grade, publisher and book path, collects the ids of
 * books already downloaded, then starts LoadBookTask. The task parses the book-list JSON from
 * assets and rebuilds mData, which the adapter shows as section headers followed by book covers.
 * Tapping a cover toggles it in DownloadBookId and shows or hides a bottom popup. The popup's
 * download button starts every selected download and closes the screen; its cancel button clears
 * the selection.
 */
package com.lt.box.book.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.SectionEntity;
import com.lt.box.R;
import com.lt.box.book.BookHelper;
import com.lt.box.book.bean.BookList;
import com.lt.box.book.sql.LtUri;
import com.lt.box.book.view.CustomToolbar;
import com.lt.box.comm.base.BaseActivity;
import com.lt.box.comm.base.WeakAsyncTask;
import com.lt.box.comm.utils.FileUrl;
import com.lt.box.comm.utils.MD5;
import com.lt.box.comm.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class BookCoverListActivity extends BaseActivity {
    @Override
    protected void onDestroy() {
        super.onDestroy();
        loadBookTask = new LoadBookTask(this);
        loadBookTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Clears Glide's in-memory cache and dismisses the popup, so the popup window does not
        // outlive the activity.
        Glide.get(this).clearMemory();
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
            mPopupMenu = null;
        }
        if (loadBookTask != null) {
            loadBookTask.cancel(true);
            loadBookTask = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private static final String tag = "BookCoverListActivity";
    String PublisherName;
    String GradeName;
    String BookPath;
    /**
     * Ids of books already present in the downloaded-books provider; RefreshData leaves out any
     * item whose bookid is in this list.
     */
    List<String> LocalBookId = new ArrayList<>();
    /**
     * Items the user has currently selected, in tap order; contains and remove here rely on
     * BookList.Item equality.
     */
    List<BookList.Item> DownloadBookId = new ArrayList<>();
    public ProgressBar mProgressbar;
    public RecyclerView mBookCoverList;
    public PopupWindow mPopupMenu;
    public Button mAllBookBtn, mDownloadBtn, mCancelBtn;
    public CustomToolbar mToolbar;
    LoadBookTask loadBookTask;
    BookCoverRecyclerViewAdapter adapter;
    /**
     * The same list object is handed to the adapter, so the task rebuilds it in place rather than
     * replacing it.
     */
    List<BookCoverSection> mData = new ArrayList<>();
    public TextView mBookNotificationText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.setStatusBarTransparent(getWindow());
        mData.clear();
        LocalBookId.clear();
        DownloadBookId.clear();
        mBookNotificationText = findViewById(R.id.no_book_notification_text);
        mProgressbar = findViewById(R.id.progressBar_coverList);
        mProgressbar.setVisibility(View.VISIBLE);
        mToolbar = findViewById(R.id.book_cover_toolbar);
        mToolbar.setBackground(getResources().getColor(R.color.title_color));
        mToolbar.setTitle("选择下载");
        mToolbar.setBackBtnEvent(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The order matters: getCoverInfo must fill BookPath, PublisherName and LocalBookId before
        // loadBookCover starts the task that reads them.
        setPopupBtn();
        getCoverInfo();
        loadBookCover();
    }

    private int NavigationBarHeightInPx;

    /**
     * Builds the bottom action popup once; it is only shown later, when the first cover is
     * selected.
     */
    private void setPopupBtn() {
        NavigationBarHeightInPx = Tools.dp2px(this, 48);

        View popupView = LayoutInflater.from(this).inflate(R.layout.layout_popup_book_cover_btn, null);
        mPopupMenu = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupMenu.setTouchable(true);
        // Because the popup is not focusable and not outside-touchable, touches outside it reach
        // the activity underneath, so the list stays scrollable and selectable while the bar is
        // shown.
        mPopupMenu.setFocusable(false);
        mPopupMenu.setOutsideTouchable(false);
        mPopupMenu.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        mPopupMenu.setAnimationStyle(R.style.popupwindow_lift_up_anim);
        Button downloadBtn = popupView.findViewById(R.id.cover_downloadBtn);
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty selection the tap does nothing and the screen stays open;
                // otherwise one download is started per selected item before finishing.
                if (DownloadBookId.size() > 0) {
                    for (int i = 0; i < DownloadBookId.size(); i++) {
                        BookMainActivity2.startDownLoad(BookCoverListActivity.this, DownloadBookId.get(i));
                    }
                    finish();
                }
            }
        });
        Button cancelBtn = popupView.findViewById(R.id.cover_cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the selection first means any cover bound later by convert draws as
                // unchecked.
                DownloadBookId.clear();
                int itemCount = adapter.getItemCount();
                for (int i = 0; i < itemCount; i++) {
                    View view = mBookCoverList.getLayoutManager().findViewByPosition(i);
                    // off-screen positions have no view; they are reset when bound again
                    if (view == null) {
                        continue;
                    }
                    ImageView selectImage = view.findViewById(R.id.book_select);
                    if (selectImage != null) {
                        selectImage.setImageResource(R.mipmap.ic_checkbox_normal);
                    }
                }
                mPopupMenu.dismiss();
            }
        });

    }

    /**
     * Each preference key is the MD5 of a resource string, and each value defaults to an empty
     * string when it is missing; a failure while reading preferences is only printed, leaving the
     * fields as they were.
     */
    private void getCoverInfo() {
        try {
            SharedPreferences preferences_data = getSharedPreferences(getString(R.string.preference_data),
                    Context.MODE_PRIVATE);
            GradeName = preferences_data.getString(
                    MD5.getMD5(getString(R.string.grade_name)), "");
            PublisherName = preferences_data.getString(
                    MD5.getMD5(getString(R.string.publisher_name)), "");
            BookPath = preferences_data
                    .getString(MD5.getMD5(getString(R.string.book_path)), "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Rows come back ordered by bookid, and each row is turned into an item only to collect
        // its id; a null cursor leaves LocalBookId empty, so no book is filtered out.
        Cursor cursor = getContentResolver().query(LtUri.downLoadBooksUri, null, null, null, "bookid ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                BookList.Item bookItem = BookMainActivity2.getBookItemByCursor(cursor);
                LocalBookId.add(bookItem.bookid);
            }
            cursor.close();
        }
    }

    private void loadBookCover() {
        loadBookTask = new LoadBookTask(this);
        loadBookTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The adapter wraps mData itself, so after RefreshData refills that list, a single
        // notifyDataSetChanged is enough to show the result.
        adapter = new BookCoverRecyclerViewAdapter(R.layout.layout_book_cover_item, R.layout.layout_section_header, mData);
        mBookCoverList = findViewById(R.id.book_cover_recyclerView);
        mBookCoverList.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        mBookCoverList.setAdapter(adapter);
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_book_cover_list;
    }

    // 异步加载书籍列表 json
    private static class LoadBookTask extends WeakAsyncTask<Void, Void, Void, BookCoverListActivity> {
        /**
         * Parsed result of the JSON read in the background; it stays null if reading or parsing
         * throws.
         */
        private BookList bookJson;

        public LoadBookTask(BookCoverListActivity activity) {
            super(activity);
        }

        /**
         * Reads the file named BookPath plus ".json" from assets and parses it into a BookList;
         * exceptions are printed and swallowed, so onPostExecute then sees a null bookJson.
         */
        @Override
        protected Void doInBackground(BookCoverListActivity activity, Void... params) {
            try {
                final String name_json = FileUrl.PublisherListUrl + activity.BookPath + FileUrl.jsonSuffix;
                Log.e(tag, "Term Json Path: " + activity.BookPath);
                bookJson = Tools.getJsonClass(Tools.getFileFromAssets(activity, activity.BookPath + ".json"),
                        BookList.class);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Rebuilds mData from the parsed list, refreshes the grid and hides the progress bar.
         */
        @Override
        protected void onPostExecute(BookCoverListActivity activity, Void result) {
            super.onPostExecute(activity, result);
            RefreshData(activity, bookJson);
            activity.adapter.notifyDataSetChanged();
            activity.mProgressbar.setVisibility(View.INVISIBLE);
            // 检查是否所有书籍都已经下载
            if (activity.adapter.getData().size() <= 1) {
                // Shown when the list holds at most one entry: for example, a single matched
                // header whose books are all downloaded, or an empty list because bookJson was
                // null or no section matched the publisher.
                Log.d("No Book Notification", "True");
                activity.mBookNotificationText.setText("您已下载全部书籍");
                activity.mBookNotificationText.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Shows the progress bar again and rebuilds mData, without notifying the adapter.
         */
        @Override
        protected void onProgressUpdate(BookCoverListActivity activity, Void... values) {
            super.onProgressUpdate(activity, values);
            activity.mProgressbar.setVisibility(View.VISIBLE);
            RefreshData(activity, bookJson);
        }

        /**
         * Always starts from an empty mData, so calling it again never duplicates entries. A book
         * is listed only if it is not login-download and its id is not in LocalBookId.
         */
        private void RefreshData(BookCoverListActivity activity, BookList bookJson) {
            activity.mData.clear();
            if (bookJson != null) {
                List<BookCoverSection> itemsView;
                // In all-publishers mode every section gets a header, even when none of its books
                // remain.
                if (activity.PublisherName.equals(activity.getString(R.string.all_publisher))) {
                    for (int i = 0; i < bookJson.sections.size(); i++) {
                        itemsView = new ArrayList<>();
                        BookCoverSection headerView = new BookCoverSection(true, bookJson.sections.get(i).itemname);
                        itemsView.add(headerView);
                        int count = 0;
                        for (int j = 0; j < bookJson.sections.get(i).item.size(); j++) {
                            BookList.Item item = bookJson.sections.get(i).item
                                    .get(j);
                            if (!item.islogin_download
                                    && !activity.LocalBookId.contains(item.bookid)) {
                                itemsView.add(new BookCoverSection(item));
                                count += 1;
                            }
                        }
                        // Example: a section of three books, two already downloaded and one
                        // login-download, gives count 0, so its header is kept and flagged to show
                        // the no-book text.
                        if (count == 0)
                            headerView.HaveNoBook = true;
                        activity.mData.addAll(itemsView);
                    }
                } else {
                    // In single-publisher mode only the first section whose name equals
                    // PublisherName is used; HaveNoBook is never set here, and if no section
                    // matches, mData stays empty.
                    for (int i = 0; i < bookJson.sections.size(); i++) {
                        if (activity.PublisherName.equals(bookJson.sections
                                .get(i).itemname)) {
                            activity.mData.add(new BookCoverSection(true, bookJson.sections.get(i).itemname));
                            for (int j = 0; j < bookJson.sections.get(i).item
                                    .size(); j++) {
                                BookList.Item item = bookJson.sections.get(i).item
                                        .get(j);
                                if (!item.islogin_download
                                        && !activity.LocalBookId.contains(item.bookid)) {
                                    activity.mData.add(new BookCoverSection(item));
                                }

                            }

                            // Stops at the first match, so later sections with the same name are
                            // ignored.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Inner (non-static) so that bindings can read and change the activity's selection and popup
     * directly.
     */
    private class BookCoverRecyclerViewAdapter extends BaseSectionQuickAdapter<BookCoverSection, BaseViewHolder> {

        public BookCoverRecyclerViewAdapter(int layoutResId, int sectionHeadResId, List<BookCoverSection> data) {
            super(layoutResId, sectionHeadResId, data);
        }

        /**
         * The no-book text appears only on header entries flagged by RefreshData.
         */
        @Override
        protected void convertHead(BaseViewHolder helper, BookCoverSection item) {
            helper.setText(R.id.section_name, item.header);
            helper.setVisible(R.id.header_no_book_text, item.HaveNoBook && item.isHeader);
        }

        /**
         * Recycled views are rebound here, so the checkbox and click listener are reset on every
         * bind from the current DownloadBookId state rather than from the view's old state.
         */
        @Override
        protected void convert(final BaseViewHolder helper, final BookCoverSection section) {
            final ImageView selectImage = helper.getView(R.id.book_select);
            final ImageView bookImage = helper.getView(R.id.book_image);
            // Checked state comes from the selection list, so a cover that scrolls back into view
            // keeps its tick.
            selectImage.setImageResource(DownloadBookId.contains(section.t) ? R.mipmap.ic_checkbox_checked : R.mipmap.ic_checkbox_normal);
            selectImage.setVisibility(View.VISIBLE);
            // 当前带点击事件的 imageview
            bookImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deselecting the last item hides the popup; selecting an item shows the popup
                    // only if it is not already visible, so it is shown once per non-empty
                    // selection.
                    if (DownloadBookId.contains(section.t)) {
                        DownloadBookId.remove(section.t);
                        if (DownloadBookId.size() == 0) {
                            mPopupMenu.dismiss();
                        }
                        selectImage.setImageResource(R.mipmap.ic_checkbox_normal);
                    } else {
                        DownloadBookId.add(section.t);
                        // 创建的弹出窗口显示
                        if (!mPopupMenu.isShowing()) {
                            // Anchored to the decor view at the bottom, centred horizontally, with
                            // no offset.
                            mPopupMenu.showAtLocation(getWindow().getDecorView(),
                                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                        }

                        selectImage.setImageResource(R.mipmap.ic_checkbox_checked);
                    }
                }
            });

            BookHelper.getInstance().setImageView(mContext, bookImage, section.t.icon,
                    R.mipmap.default_icon, true);
            // Price and mask are always hidden on this screen; only the title is shown, set from
            // the item's bookname.
            helper.setVisible(R.id.book_price, false);
            helper.setVisible(R.id.book_mask, false);
            helper.setVisible(R.id.book_title, true);
            helper.setText(R.id.book_title, section.t.bookname);
        }
    }

    /**
     * Header entries carry only a name; book entries carry the item in t.
     */
    private static class BookCoverSection extends SectionEntity<BookList.Item> {
        /**
         * Only set on headers, by the all-publishers branch of RefreshData.
         */
        public boolean HaveNoBook = false;

        public BookCoverSection(boolean isHeader, String header) {
            super(isHeader, header);
        }

        public BookCoverSection(BookList.Item t) {
            super(t);
        }
    }
}
