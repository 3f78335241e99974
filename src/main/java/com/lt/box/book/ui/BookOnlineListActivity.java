/*
 * Shows the books of one online catalogue, grouped by section under headers in a three-column
 * staggered grid. Books that need a login or are already downloaded are left out. onCreate builds
 * the toolbar, then getCoverInfo reads the grade and catalogue path from preferences, starts
 * LoadBookTask, attaches the adapter and collects the ids of downloaded books from the content
 * provider. The task first shows any cached copy of the catalogue JSON through publishProgress,
 * then fetches a fresh copy from the network, writes it to the cache file and rebuilds the list in
 * onPostExecute. Both refreshes rewrite the shared mData list that backs the adapter and then
 * notify it.
 */
package com.lt.box.book.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.SectionEntity;
import com.lt.box.R;
import com.lt.box.book.BookHelper;
import com.lt.box.book.bean.BookList;
import com.lt.box.book.downLoad.DownLoadMgr;
import com.lt.box.book.sql.LtUri;
import com.lt.box.book.view.CustomToolbar;
import com.lt.box.comm.base.BaseActivity;
import com.lt.box.comm.base.WeakAsyncTask;
import com.lt.box.comm.utils.FileUrl;
import com.lt.box.comm.utils.MD5;
import com.lt.box.comm.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BookOnlineListActivity extends BaseActivity {
    private static final String tag = "BookOnlineListActivity";
    public CustomToolbar mToolbar;
    public BookCoverRecyclerViewAdapter adapter;
    /**
     * Backing list of the adapter, holding headers and items interleaved; LoadBookTask clears and
     * refills it on the main thread.
     */
    private List<BookCoverSection> mData = new ArrayList<>();
    public RecyclerView mBookCoverList;
    private String GradeName;
    private String BookPath;
    public ProgressBar mProgressbar;

    /**
     * Ids of books already in the downloaded-books provider; RefreshData uses them to leave those
     * books out.
     */
    private List<String> mLocalBookIds = new ArrayList<>();
    public TextView mBookNotificationText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_cover_list);
        Tools.setStatusBarTransparent(getWindow());


        mData.clear();

        //set UI Element
        setUIElement();

        //loading Book cover
        getCoverInfo();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        Glide.get(this).clearMemory();
    }

    /**
     * The progress bar starts visible and is hidden by onPostExecute once the network attempt has
     * finished.
     */
    private void setUIElement(){
        mBookNotificationText = findViewById(R.id.no_book_notification_text);
        mProgressbar = findViewById(R.id.progressBar_coverList);
        mProgressbar.setVisibility(View.VISIBLE);


        mToolbar = findViewById(R.id.book_cover_toolbar);
        mToolbar.setBackground(getResources().getColor(R.color.title_color));
        mToolbar.setTitle("选择课本");
        mToolbar.setBackBtnEvent(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });
    }

    private void getCoverInfo(){
        try {
            SharedPreferences preferences = getSharedPreferences(getString(R.string.preference_data), MODE_PRIVATE);
            // Preference keys are the MD5 of resource strings, and absent keys yield "", so a
            // missing BookPath still produces a URL made of just the prefix and suffix.
            GradeName = preferences.getString(MD5.getMD5(getString(R.string.grade_name)),"");
            BookPath = preferences.getString(MD5.getMD5(getString(R.string.book_path)),"");
        }catch(Exception e){
            e.printStackTrace();
        }

        // The task starts before the adapter and the local ids below exist. Its progress and
        // result callbacks run on the main thread after onCreate returns, so by then they see
        // both.
        new LoadBookTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR );

        adapter = new BookCoverRecyclerViewAdapter(R.layout.layout_book_cover_item,R.layout.layout_section_header,mData);
        mBookCoverList = findViewById(R.id.book_cover_recyclerView);
        mBookCoverList.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        mBookCoverList.setAdapter(adapter);

        // Only bookid is kept from each downloaded row; the ascending sort has no effect on the
        // later contains() check.
        Cursor cursor = getContentResolver().query(LtUri.downLoadBooksUri, null, null, null, "bookid"  + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                BookList.Item item = BookMainActivity.getBookItemByCursor(cursor);
                mLocalBookIds.add(item.bookid);
            }
            cursor.close();
        }
    }



    /**
     * Background loader that receives the activity as a parameter in each callback instead of
     * keeping a strong field.
     */
    private static class LoadBookTask extends WeakAsyncTask<Void, Void,
            Void, BookOnlineListActivity>{
        /**
         * Latest parsed catalogue: written in doInBackground, then read by onProgressUpdate and
         * onPostExecute on the main thread.
         */
        private BookList bookJson;

        public LoadBookTask(BookOnlineListActivity activity) {
            super(activity);
        }

        @Override
        protected Void doInBackground(BookOnlineListActivity activity, Void... voids) {


            try {

                Log.e(tag, "Term Json Path: " + activity.BookPath);


                // The catalogue URL is the publisher list prefix plus BookPath plus the JSON
                // suffix; the cache file is keyed by the MD5 of that full URL.
                String path = FileUrl.PublisherListUrl + activity.BookPath + FileUrl.jsonSuffix;
                File file = BookHelper.getInstance().getFileFromFileCache(activity, MD5.getMD5(path));
                // A cached copy is shown at once through publishProgress, so the list appears
                // before the network request completes.
                if (file.exists()) {
                    bookJson = Tools.getJsonClass(file, BookList.class);
                    publishProgress();

                } else {
                    // On first use an empty cache file is created so that a later successful fetch
                    // has a file to save into.
                    file.createNewFile();
                }

                DownLoadMgr mgr = DownLoadMgr.getInstance();
                OkHttpClient client = mgr.mClient;
                // FORCE_NETWORK skips OkHttp's own cache; offline fallback relies on the file
                // cache above instead.
                Request request = new Request.Builder()
                        .cacheControl(CacheControl.FORCE_NETWORK)
                        .url(path)
                        .build();
                Response response = client.newCall(request).execute();
                // If the request fails or throws, bookJson keeps the cached copy (if any), so
                // onPostExecute still shows it. bookJson is null only when there was neither a
                // cache nor a successful fetch.
                if (response.isSuccessful()) {
                    String json = response.body().string();
                    Log.d("json", json);
                    bookJson = Tools.getJsonClass(json, BookList.class);
                    Tools.saveFile(json, file, "utf-8");
                }
                response.close();
            }catch(Exception e){
                e.printStackTrace();
            }
            return null;
        }



        @Override
        protected void onPostExecute(BookOnlineListActivity activity, Void aVoid) {
            super.onPostExecute(activity, aVoid);
            // Null here means neither cache nor network produced a catalogue, which leads to the
            // connection-failure message below.
            if(bookJson != null) {
                RefreshData(activity, bookJson);
                activity.adapter.notifyDataSetChanged();
                activity.mProgressbar.setVisibility(View.INVISIBLE);
                // The "all downloaded" message appears only when at most one entry remains, for
                // example a single section header whose books were all filtered out.
                if(activity.adapter.getData().size() <= 1){
                    Log.d("No Book Notification", "True");
                    activity.mBookNotificationText.setText("您已下载全部书籍");
                    activity.mBookNotificationText.setVisibility(View.VISIBLE);
                }
            }
            else{
                Log.d("No Book Notification", "True");
                activity.mProgressbar.setVisibility(View.INVISIBLE);
                activity.mBookNotificationText.setText("服务器连接失败，请稍后再试");
                activity.mBookNotificationText.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onProgressUpdate(BookOnlineListActivity activity, Void... values) {
            super.onProgressUpdate(activity, values);
            RefreshData(activity, bookJson);
            activity.adapter.notifyDataSetChanged();
            // The bar stays visible after showing the cache because the network fetch is still
            // running.
            activity.mProgressbar.setVisibility(View.VISIBLE);
        }


        /**
         * Rebuilds mData as, per section, a header followed by the books that do not need a login
         * and are not in mLocalBookIds. E.g. a section of 3 books, 2 downloaded and 1 needing
         * login, adds only its header, flagged HaveNoBook. If an exception occurs partway, the
         * sections already added stay in mData.
         */
        private void RefreshData(BookOnlineListActivity activity, BookList bookList){
            activity.mData.clear();
            if(bookList != null){
                try{
                    for(int i = 0; i < bookList.sections.size(); i++){
                        List<BookCoverSection> itemList = new ArrayList<>();
                        BookCoverSection header = new BookCoverSection(true, bookList.sections.get(i).itemname);
                        itemList.add(header);
                        int ItemCount = 0;
                        for(int j = 0; j < bookList.sections.get(i).item.size(); j++) {
                            BookList.Item item = bookList.sections.get(i).item.get(j);
                            if (item.islogin_download == false && !activity.mLocalBookIds.contains(item.bookid)) {
                                itemList.add(new BookCoverSection(item));
                                ItemCount++;
                            }
                        }
                        if(ItemCount == 0){
                            header.HaveNoBook = true;
                        }
                        // The whole section is appended only after its items are counted, so the
                        // header's flag is set before it is shown.
                        activity.mData.addAll(itemList);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }


            }
        }
    }

    /**
     * Section adapter: convertHead binds header entries and convert binds book entries; both use
     * the layouts passed to the constructor.
     */
    private class BookCoverRecyclerViewAdapter extends BaseSectionQuickAdapter<BookCoverSection, BaseViewHolder> {
        public BookCoverRecyclerViewAdapter(int layoutResId, int sectionHeadResId, List<BookCoverSection> data) {
            super(layoutResId, sectionHeadResId, data);        }

        @Override
        protected void convertHead(BaseViewHolder helper, BookCoverSection item) {
            helper.setText(R.id.section_name,item.header);
            // The "no book" hint appears only under headers whose section had every book filtered
            // out.
            helper.setVisible(R.id.header_no_book_text, item.HaveNoBook && item.isHeader);

        }

        @Override
        protected void convert(BaseViewHolder helper, BookCoverSection item) {
            ImageView mSelectImage = helper.getView(R.id.book_select);
            ImageView mBookImage = helper.getView(R.id.book_image);
            mSelectImage.setImageResource(R.mipmap.ic_checkbox_normal);
            mSelectImage.setVisibility(View.VISIBLE);
            // Tapping a cover opens BookDetailActivity with the whole item and its bookid as
            // separate extras.
            mBookImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(mContext,"进入在线点读界面", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.setClass(BookOnlineListActivity.this, BookDetailActivity.class);
                    intent.putExtra("Item", item.t);
                    intent.putExtra(getString(R.string.click_read_book_Id), item.t.bookid);
                    startActivity(intent);
                }
            });


            // Loads the cover from item.t.icon, with default_icon as fallback.
            BookHelper.getInstance().setImageView(mContext, mBookImage, item.t.icon, R.mipmap.default_icon, true);
            // The mask, price and select views are hidden, so only the cover and title show for
            // online books.
            helper.setVisible(R.id.book_mask, false);
            helper.setVisible(R.id.book_price, false);
            helper.setVisible(R.id.book_select, false);
            helper.setVisible(R.id.book_title, true);
            helper.setText(R.id.book_title, item.t.bookname);
        }
    }

    /**
     * Header entries use the (isHeader, header) constructor and book entries carry the item in t;
     * HaveNoBook is only set on headers.
     */
    private static class BookCoverSection extends SectionEntity<BookList.Item> {
        public boolean HaveNoBook = false;
        public BookCoverSection(BookList.Item item) {
            super(item);
        }

        public BookCoverSection(boolean isHeader, String header) {
            super(isHeader, header);
        }
    }

    /**
     * Returns the same layout that onCreate sets explicitly.
     */
    @Override
    public int getContentViewId() {
        return R.layout.activity_book_cover_list;
    }



}
