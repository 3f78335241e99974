/*
 * Shows the detail screen of one book and drives its buy-or-enter flow. onCreate reads the book id
 * from the launching intent and looks for it among the rows of the downloaded-books content
 * provider. If it is not there, it uses the parcelable "Item" extra and starts BookInitTask to
 * fetch that book's json. Labels are filled from the item and from fixed price, term and
 * order-count fields, and onResume sets the two buttons from BookHelper's charge check. Buying
 * needs a login, and both nested tasks try a local file before going to the network.
 */
package com.lt.box.book.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lt.box.R;
import com.lt.box.book.BookHelper;
import com.lt.box.book.bean.BookJson;
import com.lt.box.book.bean.BookList;
import com.lt.box.book.bean.GradeList;
import com.lt.box.book.downLoad.DownLoadMgr;
import com.lt.box.book.sql.LtUri;
import com.lt.box.book.view.CustomToolbar;
import com.lt.box.comm.base.WeakAsyncTask;
import com.lt.box.comm.utils.FileUrl;
import com.lt.box.comm.utils.MD5;
import com.lt.box.comm.utils.Tools;

import java.io.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.progress.ProgressMonitor;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;

public class BookDetailActivity extends AppCompatActivity {

    private static final String tag = "BookDetailActivity";

    public ImageView     mBookIcon;
    public TextView      mBookName;
    public TextView      mBookIntro;
    public TextView      mBookPublisher;
    public TextView      mBookGrade;
    public TextView      mBookRemainTime;
    public TextView      mBookPrice;
    public TextView      mBookOrderCount;
    public Button        mBookEnter;
    public Button        mBookBuy;
    public Button        mBookLike;
    public CustomToolbar mToolbar;

    public PaymentDialog mPaymentDialog;


    /**
     * Fixed display values for the order count, the term in months and the price. Nothing in this
     * class changes them, so every book shows the same three labels.
     */
    private int       mCurOrderCount  = 999;
    private int       mCurRemainTime  = 6;
    private float     mCurPrice       = 20.0f;

    /**
     * Set in onCreate, either from the matching provider row or from the intent extra. It is then
     * passed on to the catalog screen and the payment dialog.
     */
    private BookList.Item mCurBookItem;
    private BookJson      mBookJson;
    private String        mCurBookId;

    /**
     * Result of the latest charge check, refreshed on each resume.
     */
    private boolean isAlreadyBuy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);
        Tools.setStatusBarTransparent(getWindow());

        ((TextView) findViewById(R.id.section_name)).setText("简介");

        mToolbar = findViewById(R.id.book_detail_toolbar);
        mToolbar.setBackground(getResources().getColor(R.color.title_color));

        mToolbar.setTitle("书本详情");
        mToolbar.setBackBtnEvent(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mBookIcon = findViewById(R.id.book_detail_image_icon);
        mBookName = findViewById(R.id.book_detail_text_name);
        mBookGrade = findViewById(R.id.book_detail_text_grade);
        mBookPublisher = findViewById(R.id.book_detail_text_publisher);
        mBookIntro = findViewById(R.id.book_detail_text_intro);
        mBookRemainTime = findViewById(R.id.book_detail_text_remain_time);
        mBookOrderCount = findViewById(R.id.book_detail_text_order_count);
        mBookPrice = findViewById(R.id.book_detail_text_price);
        mBookLike = findViewById(R.id.book_detail_btn_like);
        mBookEnter = findViewById(R.id.book_detail_btn_enter);
        mBookBuy = findViewById(R.id.book_detail_btn_buy);
        
        // The extra key is a string resource, so the sender and this screen must use the same
        // resource. The same key is reused when this screen opens the catalog.
        mCurBookId = getIntent().getStringExtra(getString(R.string.click_read_book_Id));

        // Rows are scanned in bookid order and the loop stops at the first match. Because
        // item.bookid is on the left of equals, a missing intent id simply finds no match. The
        // cursor is closed whether or not a match was found.
        Cursor cursor = getContentResolver().query(LtUri.downLoadBooksUri, null, null, null, "bookid ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                BookList.Item item = BookMainActivity.getBookItemByCursor(cursor);
                if (item.bookid.equals(mCurBookId)) {
                    mCurBookItem = item;
                    break;
                }
            }
            cursor.close();
        }

        // A book not among the downloads comes from the caller's parcelable. Its json is then
        // fetched by id and catalogue url on the shared thread pool, so the task does not queue
        // behind serial AsyncTasks.
        if (mCurBookItem == null) {
            mCurBookItem = getIntent().getParcelableExtra("Item");
            new BookInitTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mCurBookItem.bookid, mCurBookItem.catalogueurl);
        }

        // Loads the icon from the item, with the default icon as placeholder.
        BookHelper.getInstance().setImageView(this, mBookIcon, mCurBookItem.icon, R.mipmap.default_icon, false);



        // The positive button applies the same bought-state changes as onResume, so the screen
        // updates at once instead of waiting for the next resume.
        mPaymentDialog = new PaymentDialog(this);
        mPaymentDialog.setOnPositiveBtnListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mBookEnter.setText("立即进入");
                mBookEnter.setBackgroundResource(R.drawable.ic_layout_rect_blue);
                mBookEnter.setPadding(0, 0, 0, 0);
                mBookBuy.setVisibility(View.GONE);
            }
        });

        // Opens the catalog with the same two extras as the enter button.
        mPaymentDialog.setOnSuccessConfirmBtnListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(BookDetailActivity.this, BookCatalogActivity.class);
                intent.putExtra(getString(R.string.click_read_book_Id), mCurBookId);
                intent.putExtra("Item",mCurBookItem);
                startActivity(intent);

            }
        });


        String introStr = getString(R.string.book_detail_intro).replace("\n", "\n" + "　　");
        String publisherStr = "版本：" + mCurBookItem.subtitle;
        String gradeStr     = "年级：" + mCurBookItem.itemname;
        String intro        = "　　" + introStr;
        mBookName.setText(mCurBookItem.bookname);
        mBookPublisher.setText(publisherStr);
        mBookGrade.setText(gradeStr);
        mBookIntro.setText(intro);
        mBookRemainTime.setText("有效期：" + mCurRemainTime + "个月");
        mBookPrice.setText("价格：" + mCurPrice + "元");
        mBookOrderCount.setText("已有" + mCurOrderCount + "人订购");
        mBookLike.setText("点赞");
        // This button opens the catalog whether or not the book is bought; only its label, set in
        // onResume, tells a free trial from full entry.
        mBookEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Intent intent = new Intent(BookDetailActivity.this, BookCatalogActivity.class);
                    intent.putExtra(getString(R.string.click_read_book_Id), mCurBookId);
                    intent.putExtra("Item",mCurBookItem);
                    startActivity(intent);
            }
        });

        mBookBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-in user goes straight to payment. Otherwise the login screen opens with
                // type 2 under request code 100, and its result is handled in onActivityResult.
                if (LoginActivity.isLogin(BookDetailActivity.this)) {
                    mPaymentDialog.show(BookDetailActivity.this, mCurBookItem);
                } else {
                    Intent intent = new Intent(BookDetailActivity.this, LoginActivity.class);
                    intent.putExtra("type", 2);
                    startActivityForResult(intent, 100);
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, not the request code, so any screen returning 200 opens
        // the payment dialog for the current book.
        if (resultCode == 200) {
            mPaymentDialog.show(this, mCurBookItem);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();



        // Runs on every resume, so returning from login or payment shows a new purchase.
        isAlreadyBuy = BookHelper.getInstance().isCharge(this, mCurBookId);

        // The not-bought branch only sets texts. It leaves alone the background, padding and
        // buy-button visibility that the bought branch changes.
        if (!isAlreadyBuy) {
            mBookEnter.setText("免费体验");
            mBookBuy.setText("立即购买");
        } else {
            mBookEnter.setText("立即进入");
            mBookEnter.setBackgroundResource(R.drawable.ic_layout_rect_blue);
            mBookEnter.setPadding(0, 0, 0, 0);
            mBookBuy.setVisibility(View.GONE);
        }

    }

    /**
     * Loads one book's json into json from three sources in turn. It tries the downloaded book's
     * own file, then a cache file named by the MD5 of the catalogue url, then the url itself. A
     * downloaded zip is saved, unzipped, and its book.json is moved into that cache file. The
     * listener gets onBegin before the work and onFinish with the json afterwards, which is null
     * if every source failed.
     */
    public static class BookInitTask extends WeakAsyncTask<String, Void, Void, Context> {


        public BookInitTask(Context context) {
            super(context);
        }

        private BookJson json;

        private TaskListener onTaskCallBackListener;

        public interface TaskListener{

            void onBegin();

            void onFinish(BookJson json);
        }

        /**
         * A null listener is ignored and any earlier one is kept; it must be set before execute to
         * receive onBegin.
         */
        public void setOnTaskCallBackListener(TaskListener listener) {
            if (listener != null) {
                this.onTaskCallBackListener = listener;
            }
        }

        @Override
        protected void onPreExecute(Context context) {
            super.onPreExecute(context);

            if (onTaskCallBackListener != null) {
                onTaskCallBackListener.onBegin();
            }

        }

        @Override
        protected Void doInBackground(Context context, String[] params) {
            // params[0] is the book id; params[1], the catalogue url, is read only when the
            // downloaded file is missing.
            String id = params[0];
            json = BookHelper.getInstance().getBookJson(context, id);
            if (json != null) {
                Log.i("BookInitTask", "read download book json file");
            } else {
                try {
                    String url = params[1];
                    String urlMD5 = MD5.getMD5(url);
                    json = BookHelper.getInstance().getBookJsonInCache(context, urlMD5);
                    if (json != null) {
                        Log.i("BookInitTask", "read book json cache file");
                    } else {
                        Log.i("BookInitTask", "request book json :" + url);
                        // FORCE_NETWORK skips OkHttp's own cache, since this code keeps its own
                        // cache file keyed by the url MD5.
                        Response response = DownLoadMgr.getInstance().mClient
                                .newCall(new Request.Builder().cacheControl(CacheControl.FORCE_NETWORK).url(Tools.toURLString(url)).build())
                                .execute();


                        // Download and extraction happen in a temp directory named urlMD5 plus
                        // "_tmp", which holds the zip as urlMD5 plus "_zip".
                        File fileRoot = BookHelper.getInstance().getFileFromBookCache(context, urlMD5 + "_tmp");
                        if (!fileRoot.exists())
                            fileRoot.mkdirs();

                        File file = new File(fileRoot, urlMD5 + "_zip");
                        if (!file.exists())
                            file.createNewFile();

                        Tools.saveFile(response.body().byteStream(), file);

                        // Extraction is tracked through the zip's progress monitor, which the loop
                        // below polls every 10 ms.
                        ZipFile zipFile = Tools.unzipFile(file, fileRoot.getAbsolutePath());

                        boolean isUnzipping = true;

                        // wait until the unzip progress monitor reports state 0 or 2
                        while (isUnzipping) {
                            Thread.sleep(10);
                            if (zipFile.getProgressMonitor().getState() == ProgressMonitor.STATE_READY) {
                                isUnzipping = false;
                            } else if (zipFile.getProgressMonitor().getState() == 2) {
                                isUnzipping = false;
                            }
                        }

                        // Only a ready state counts as success: the zip is deleted, book.json is
                        // moved into the cache and read back. In any other state json stays null
                        // and the zip is left in place.
                        if (zipFile.getProgressMonitor().getState() == ProgressMonitor.STATE_READY) {
                            file.delete();
                            // move the extracted book.json to the cache file named by the url MD5
                            Tools.reName(new File(fileRoot, "book.json")
                                    , BookHelper.getInstance().getFileFromBookCache(context, urlMD5));
                            json = BookHelper.getInstance().getBookJsonInCache(context, urlMD5);
                        }
                        // The response body is closed only after the save and the unzip that read
                        // from it.
                        response.body().close();
                    }
                } catch (Exception e) {
                    // Any failure is logged and json keeps whatever it held at that point, usually
                    // null. onPostExecute still runs and passes it to onFinish.
                    Log.e("BookInitTask", "Exception :" + e.toString());
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Context context, Void aVoid) {
            super.onPostExecute(context, aVoid);

            if (onTaskCallBackListener != null) {
                onTaskCallBackListener.onFinish(json);
            }
        }
    }

    /**
     * Loads the grade list from a file cache keyed by the MD5 of the grade list url, and downloads
     * and saves it when the file is missing. A cache hit publishes progress, which calls
     * onFinishCallBack. onPostExecute then calls onUpdateCallBack on every run, with null if
     * loading failed.
     */
    public static class LoadGradeInfoTask extends WeakAsyncTask<Void, Void, Void, Context> {

        private GradeList gradeListJson;

        private OnUpdateCallBack onUpdateCallBack;

        private OnFinishCallBack onFinishCallBack;

        private interface OnUpdateCallBack {
            void OnCallBack(GradeList gradeListJson);
        }

        private interface OnFinishCallBack {
            void OnCallBack(GradeList gradeListJson);
        }


        public LoadGradeInfoTask(Context context) {
            super(context);
        }

        @Override
        protected Void doInBackground(Context context, Void[] params) {

            try {
                // The application context is used for the cache path, so the path does not depend
                // on the activity the task was built with.
                String urlMD5 = MD5.getMD5(FileUrl.GradeListUrl);
                File jsonFile = BookHelper.getInstance().getFileFromFileCache(context.getApplicationContext(), urlMD5);

                if (jsonFile.exists()) {
                    Log.d("JsonFile", "Exist!");
                    gradeListJson = Tools.getJsonClass(jsonFile, GradeList.class);
                    // An empty progress array only serves to run onProgressUpdate on the main
                    // thread with the parsed list.
                    publishProgress(new Void[0]);
                } else {
                    Response res = DownLoadMgr.getInstance().mClient
                            .newCall(new Request.Builder().cacheControl(CacheControl.FORCE_NETWORK).url(FileUrl.GradeListUrl).build()).execute();

                    // A non-successful response leaves gradeListJson null and creates no file, so
                    // the next run downloads again.
                    if (res.isSuccessful()) {
                        // The whole body is read as text and parsed, and the same text is saved,
                        // so the next run parses it from the file.
                        String json = res.body().string();
                        Log.d("json", json);
                        gradeListJson = Tools.getJsonClass(json, GradeList.class);
                        jsonFile.createNewFile();
                        Tools.saveFile(json, jsonFile, "utf-8");
                    }
                    res.close();
                }

            } catch (Exception e) {
                // Errors are only printed. gradeListJson stays null, or keeps a parsed list if
                // saving the file failed after parsing.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Context context, Void aVoid) {
            super.onPostExecute(context, aVoid);

            // Runs after every background run, on a cache hit as well as after a download.
            if (onUpdateCallBack != null) {
                onUpdateCallBack.OnCallBack(gradeListJson);
            }
        }

        @Override
        protected void onProgressUpdate(Context context, Void[] values) {
            super.onProgressUpdate(context, values);

            // Reached only through publishProgress, which this task calls just on a cache hit.
            if (onFinishCallBack != null) {
                onFinishCallBack.OnCallBack(gradeListJson);
            }
        }

        /**
         * A null callback is ignored and any earlier one is kept.
         */
        public void setOnUpdateCallBack(OnUpdateCallBack onCallBack) {
            if (onCallBack != null) {
                this.onUpdateCallBack = onCallBack;
            }
        }

        /**
         * A null callback is ignored and any earlier one is kept.
         */
        public void setOnFinishCallBack(OnFinishCallBack onCallback) {
            if (onCallback != null) {
                this.onFinishCallBack = onCallback;
            }
        }


    }
}
