/*
 * Shows a book's table of contents with a header card for cover, name, publisher and intro, a list
 * of lessons grouped by unit, and a buy button for unpaid books. When the book's JSON is cached it
 * builds the list at once in onCreate; otherwise it runs BookDetailActivity.BookInitTask in the
 * background and builds the same UI in setUIElement. getCatalogData flattens the lesson items,
 * adding a unit header wherever the unit changes and cutting an unpaid book off at the free page
 * limit, and getCatalogSection turns them into adapter sections. The book id, item, JSON and
 * purchase flag are static so the static nested adapter can read them when a lesson is tapped to
 * open ClickReadActivity.
 */
package com.lt.box.book.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.SectionEntity;
import com.lt.box.R;
import com.lt.box.book.BookHelper;
import com.lt.box.book.bean.BookJson;
import com.lt.box.book.bean.BookList;
import com.lt.box.book.sql.LtUri;
import com.lt.box.book.view.CustomToolbar;
import com.lt.box.comm.utils.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * @Desciption 图书目录
 */

public class BookCatalogActivity extends AppCompatActivity {

    private static final String tag = "BookCatalogActivity";

    // ToolBar
    public CustomToolbar mToolbar;

    /**
     * Header card inflated without a parent and attached to the adapter as its header view, so it
     * scrolls with the list.
     */
    public View mCatalogHeader;
    public Button mBookBuyBtn;

    public RecyclerView mBookCatalogView;
    public BookCatalogAdapter mBookRecyclerAdapter;

    /**
     * Flattened catalog from getCatalogData, with unit header items mixed among the lessons.
     */
    private List<BookJson.BookItem> mPageList;

    public ProgressBar mProgressbar;

    public PaymentDialog mBookPayDialog;

    private int mFreeUnitCount = 1;
    /**
     * First page index an unpaid user may not reach; getCatalogData stops at the first lesson
     * whose first page index is this value or more.
     */
    private int mFreePageCount = 10;

    /**
     * The four statics below are shared by every instance and by BookCatalogAdapter; a second
     * catalog screen would overwrite them.
     */
    private static BookList.Item mCurBookItem;
    private static BookJson mCurBookJson;

    private static String mCurBookId;
    /**
     * Whether the book is paid for; it decides the cutoff in getCatalogData, the footer, the buy
     * button and each row's experience label.
     */
    private static boolean isAlreadyBuy;

    // Header
    public ImageView mBookIcon;
    public TextView  mBookName;
    public TextView  mBookPublisher;
    public TextView  mBookIntro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_catalog);
        Tools.setStatusBarTransparent(getWindow());

        mToolbar = findViewById(R.id.book_catalog_toolbar);
        mToolbar.setBackground(getResources().getColor(R.color.title_color));
        mToolbar.setTitle("课本目录");
        mToolbar.setBackBtnEvent(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookCatalogActivity.this.finish();
            }
        });

        // Header
        mCatalogHeader = LayoutInflater.from(this).inflate(R.layout.layout_book_catalog_header, null);
        mBookBuyBtn = mCatalogHeader.findViewById(R.id.book_catalog_btn_buy);

        mBookIcon = mCatalogHeader.findViewById(R.id.book_catalog_image_icon);
        mBookName = mCatalogHeader.findViewById(R.id.book_catalog_text_name);
        mBookPublisher = mCatalogHeader.findViewById(R.id.book_catalog_text_publisher);
        mBookIntro = mCatalogHeader.findViewById(R.id.book_catalog_text_intro);

        // Content
        mBookCatalogView = findViewById(R.id.book_catalog_recyclerview);

        // ProgressBar
        mProgressbar = findViewById(R.id.book_catalog_progressbar);

        // The book id comes from an intent extra whose key is a string resource; the cached JSON
        // and purchase flag are both looked up by it.
        mCurBookId   = getIntent().getStringExtra(getString(R.string.click_read_book_Id));
        isAlreadyBuy = BookHelper.getInstance().isCharge(this,mCurBookId);
        mCurBookJson = BookHelper.getInstance().getBookJson(this,mCurBookId);

        // No cached JSON means the catalog must be fetched, so the "Item" extra must be present
        // and non-null, since its bookid and catalogueurl feed the task.
        if (mCurBookJson == null) {
            Log.e("BookJson", "NULL");
            mCurBookItem = getIntent().getParcelableExtra("Item");

            BookDetailActivity.BookInitTask initTask = new BookDetailActivity.BookInitTask(this);
            initTask.setOnTaskCallBackListener(new BookDetailActivity.BookInitTask.TaskListener() {
                @Override
                public void onBegin() {
                    mProgressbar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFinish(BookJson bookJson) {
                    mProgressbar.setVisibility(View.GONE);
                    setUIElement(bookJson);
                }
            });
            // Runs on the shared thread pool, so the task does not wait behind other AsyncTasks;
            // onFinish then hides the progress bar and fills the UI.
            initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    mCurBookItem.bookid, mCurBookItem.catalogueurl);
        } else {
            // Content
            mPageList = getCatalogData(mCurBookJson.bookaudio.bookitem);

            // Starts from the "Item" extra, then scans the downloaded-books table for the row whose
            // bookid matches the intent id, to fill the header and payment data.
            mCurBookItem = getIntent().getParcelableExtra("Item");
            Cursor cursor = this.getContentResolver().query(LtUri.downLoadBooksUri, null,
                    null, null, "bookid ASC");
            // Stops at the first row whose bookid equals the intent id; if none match, the "Item"
            // extra stays in use.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    BookList.Item oItem = BookMainActivity.getBookItemByCursor(cursor);
                    if (oItem.bookid.equals(mCurBookId)) {
                        mCurBookItem = oItem;
                        break;
                    }
                }
                cursor.close();
            }

            // Header UI
            BookHelper.getInstance().setImageView(this,mBookIcon,
                            mCurBookItem.icon ,R.mipmap.default_icon,false);
            // The grade is appended straight to the book name with no separator.
            mBookName.setText(mCurBookItem.bookname + mCurBookItem.grade);
            mBookPublisher.setText(mCurBookItem.subtitle);
            mBookIntro.setText(mCurBookItem.itemname);

            // Content
            List<BookCatalogSection> sections = getCatalogSection(mPageList);
            // Section rows use the first layout and unit headers the second; the header card is
            // added after the adapter exists.
            mBookRecyclerAdapter = new BookCatalogAdapter(R.layout.layout_book_catalog_item_section,
                        R.layout.layout_book_catalog_item_header,
                    sections,this);
            mBookRecyclerAdapter.addHeaderView(mCatalogHeader);

            // The footer appears only while the book is unpaid and is removed again after a
            // successful purchase.
            if (!isAlreadyBuy) {
                mBookRecyclerAdapter.addFooterView(LayoutInflater
                        .from(this).inflate(R.layout.layout_book_catalog_footer,null));
            }

            mBookCatalogView.setAdapter(mBookRecyclerAdapter);
            mBookCatalogView.setLayoutManager(new LinearLayoutManager(this,
                    LinearLayoutManager.VERTICAL,false));

            // Payment Dialog
            mBookPayDialog = new PaymentDialog(this);
            // After payment, the purchase flag is read again before the list is rebuilt, because
            // getCatalogData uses it to decide whether to cut the list at the free page limit.
            mBookPayDialog.setOnSuccessConfirmBtnListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // 刷新数据
                    try {
                        isAlreadyBuy = BookHelper.getInstance().isCharge(BookCatalogActivity.this, mCurBookId);

                        // Drops the unpaid footer and swaps in the rebuilt, possibly fuller,
                        // section list; any failure here is only printed.
                        mBookRecyclerAdapter.removeAllFooterView();
                        mBookRecyclerAdapter.setNewData(getCatalogSection(getCatalogData(mCurBookJson.bookaudio.bookitem)));

                        mBookBuyBtn.setVisibility(isAlreadyBuy ? View.GONE:View.VISIBLE);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            mBookBuyBtn.setVisibility(isAlreadyBuy ? View.GONE:View.VISIBLE);
            mBookBuyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A user who is not logged in goes to LoginActivity first with request code
                    // 100; onActivityResult reopens the payment dialog when a result code of 200
                    // comes back.
                    if (!LoginActivity.isLogin(BookCatalogActivity.this)) {
                        Intent oIntent = new Intent(BookCatalogActivity.this, LoginActivity.class);
                        oIntent.putExtra("type", 3);
                        startActivityForResult(oIntent, 100);
                        return;
                    }

                    mBookPayDialog.show(BookCatalogActivity.this,mCurBookItem);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears Glide's memory cache for the cover images, releases the dialog, and clears the
        // static JSON so a later screen looks it up again.
        Glide.get(this).clearMemory();
        if (mBookPayDialog != null)
            mBookPayDialog.destroy();
        mCurBookJson = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * @Desciption 结果返回
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 200 is checked before the request code, so it opens the payment dialog
        // whichever screen returned it.
        if (resultCode == 200) {
            mBookPayDialog.show(this,mCurBookItem);
        } else if (requestCode == 1000){
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called from the init task's onFinish once the JSON is fetched; a null result leaves the
     * screen empty, with the progress bar already hidden.
     */
    private void setUIElement(final BookJson bookJson) {
        if (bookJson == null) {
            return ;
        }
        // Stores the fetched JSON in the static field so the adapter's click handlers can check
        // its bookpage list.
        mCurBookJson = bookJson;
        isAlreadyBuy = BookHelper.getInstance().isCharge(BookCatalogActivity.this,mCurBookId);
        Log.e("Catalog UI Element", "set");

        // Content
        mPageList = getCatalogData(bookJson.bookaudio.bookitem);

        // Header
        BookHelper.getInstance().setImageView(this,mBookIcon,
                            mCurBookItem.icon,R.mipmap.default_icon,false);
        // Unlike onCreate, this path shows the book name without the grade.
        mBookName.setText(mCurBookItem.bookname);
        mBookPublisher.setText(mCurBookItem.subtitle);
        mBookIntro.setText(mCurBookItem.itemname);

        List<BookCatalogSection> sections = getCatalogSection(mPageList);
        mBookRecyclerAdapter = new BookCatalogAdapter(R.layout.layout_book_catalog_item_section,
                R.layout.layout_book_catalog_item_header, sections, this);
        mBookRecyclerAdapter.addHeaderView(mCatalogHeader);

        if (!isAlreadyBuy)
            mBookRecyclerAdapter.addFooterView(LayoutInflater.from(this).inflate(R.layout.layout_book_catalog_footer,null));

        mBookCatalogView.setAdapter(mBookRecyclerAdapter);
        mBookCatalogView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // Payment Dialog
        mBookPayDialog = new PaymentDialog(this);
        // Same refresh as in onCreate, but it rebuilds from the bookJson captured here, not from
        // the static field.
        mBookPayDialog.setOnSuccessConfirmBtnListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // 刷新数据
                try {
                    isAlreadyBuy = BookHelper.getInstance().isCharge(BookCatalogActivity.this, mCurBookId);

                    mBookRecyclerAdapter.removeAllFooterView();
                    mBookRecyclerAdapter.setNewData(getCatalogSection(getCatalogData(bookJson.bookaudio.bookitem)));

                    mBookBuyBtn.setVisibility(isAlreadyBuy ? View.GONE:View.VISIBLE);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mBookBuyBtn.setVisibility(isAlreadyBuy ? View.GONE:View.VISIBLE);
        // This buy button shows the payment dialog straight away, with no login check before it.
        mBookBuyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBookPayDialog.show(BookCatalogActivity.this,mCurBookItem);
            }
        });
    }

    /**
     * @Desciption 创建CatalogTree
     */
    private ArrayList<BookJson.BookItem> getCatalogData(ArrayList<BookJson.BookItem> bookItems) {
        // Builds one flat list in which a header item comes before each new unit. Example: units
        // A, A, B give header A, item, item, header B, item. If a book is unpaid and its third
        // item has pageindex[0] = 12, then 12 >= 10 ends the loop and every later item is dropped,
        // even one on a lower page.
        ArrayList<BookJson.BookItem> oItems = new ArrayList<>();

        String tempUnit = null;
        int itemSize = bookItems.size();
        Log.e(tag,"Item Size: "+itemSize);
        for (int i = 0; i < itemSize; ++i) {
            BookJson.BookItem oItem = bookItems.get(i);
            // Items with an empty pageindex never trigger the cutoff.
            if (!isAlreadyBuy && oItem.pageindex.length > 0 && oItem.pageindex[0] >= mFreePageCount) {
                break;
            }

            // Items with an empty unit get no header and leave tempUnit alone, so a matching unit
            // after them does not start a new header.
            if (!TextUtils.isEmpty(oItem.unit) && !oItem.unit.equals(tempUnit)) {
                tempUnit = oItem.unit;

                // Synthetic item that carries only the unit name and the header flag;
                // getCatalogSection turns it into a section header.
                BookJson.BookItem oUnitItem = new BookJson.BookItem();
                oUnitItem.isHeader = true;
                oUnitItem.unit = oItem.unit;

                oItems.add(oUnitItem);
            }
            oItems.add(oItem);
        }
        return oItems;
    }

    /**
     * @Desciption 制作CatalogSection
     */
    private ArrayList<BookCatalogSection> getCatalogSection(List<BookJson.BookItem> bookItems) {
        // Maps each header item to a header section labelled with its unit and every other item to
        // a content section, keeping the order.
        ArrayList<BookCatalogSection> oList = new ArrayList<>();
        for (int i = 0; i < bookItems.size(); ++i) {
            BookJson.BookItem oItem = bookItems.get(i);
            if (oItem.isHeader) {
                oList.add(new BookCatalogSection(true,oItem.unit)) ;
            } else {
                oList.add(new BookCatalogSection(oItem));
            }
        }
        return oList;
    }

    /**
     * @Description 目录Item
     */
    private static class BookCatalogAdapter extends
            BaseSectionQuickAdapter<BookCatalogSection,BaseViewHolder> {

        /**
         * Owning activity, used to start ClickReadActivity for a result so onActivityResult
         * receives request 1000.
         */
        BookCatalogActivity mActivity;
        public BookCatalogAdapter(int layoutResId, int sectionHeadResId,
              List<BookCatalogSection> data,BookCatalogActivity activity) {
            super(layoutResId,sectionHeadResId,data);
            mActivity = activity;
        }

        @Override
        protected void convertHead(BaseViewHolder helper, BookCatalogSection item) {
            helper.setText(R.id.header,item.header);
        }

        @Override
        protected void convert(BaseViewHolder helper, final BookCatalogSection item) {
             // A lesson with page indices opens at its first index; otherwise it opens at its page
             // field. Both show the page field as the label and show the experience marker only
             // while the book is unpaid.
             if (item.t.pageindex.length > 0) {
                 // 包含多页
                 final int pageNum = item.t.pageindex[0];
                 Log.e("Title",item.t.title);
                 helper.setText(R.id.name,item.t.title);
                 helper.setText(R.id.page,String.valueOf(item.t.page));
                 helper.setVisible(R.id.experience,!isAlreadyBuy);

                 helper.getView(R.id.section).setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         // Reads the static JSON at tap time; a book with no page data shows a
                         // toast and does not open the reader.
                         if (mCurBookJson.bookpage == null || mCurBookJson.bookpage.size() <= 0) {
                             Log.e(tag,"Book Can't Show");
                             Toast.makeText(mContext,"本书暂不支持跟读",Toast.LENGTH_SHORT).show();
                             return;
                         }
                         Log.e("Index",String.valueOf(pageNum));
                         // The reader gets the book id, start page, catalogue URL, the hiq flag
                         // and the full book item.
                         Intent intent = new Intent(mContext, ClickReadActivity.class);
                         intent.putExtra(mContext.getString(R.string.click_read_book_Id),mCurBookId);
                         intent.putExtra(mContext.getString(R.string.click_read_book_page),pageNum);
                         intent.putExtra(mContext.getString(R.string.click_read_book_Url),mCurBookItem.catalogueurl);
                         intent.putExtra(mContext.getString(R.string.click_read_book_isHiq),mCurBookItem.hiq);
                         intent.putExtra(mContext.getString(R.string.click_read_book_curBookItem),mCurBookItem);
                         mActivity.startActivityForResult(intent,1000);
                     }
                 });
             } else {
                 // 无页码索引时使用page
                 final int pageNum = item.t.page;
                 Log.e("Title",item.t.title);
                 helper.setText(R.id.name,item.t.title);
                 helper.setText(R.id.page,String.valueOf(item.t.page));
                 helper.setVisible(R.id.experience,!isAlreadyBuy);

                 helper.getView(R.id.section).setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         if (mCurBookJson.bookpage == null || mCurBookJson.bookpage.size() <= 0) {
                             Log.e(tag,"Book Can't Show");
                             Toast.makeText(mContext,"本书暂不支持跟读",Toast.LENGTH_SHORT).show();
                             return;
                         }
                         Log.e("Index",String.valueOf(pageNum));
                         Intent intent = new Intent(mContext, ClickReadActivity.class);
                         intent.putExtra(mContext.getString(R.string.click_read_book_Id),mCurBookId);
                         intent.putExtra(mContext.getString(R.string.click_read_book_page),pageNum);
                         intent.putExtra(mContext.getString(R.string.click_read_book_Url),mCurBookItem.catalogueurl);
                         intent.putExtra(mContext.getString(R.string.click_read_book_isHiq),mCurBookItem.hiq);
                         intent.putExtra(mContext.getString(R.string.click_read_book_curBookItem),mCurBookItem);
                         mActivity.startActivityForResult(intent,1000);
                     }
                 });
             }
        }
    }

    /**
     * @Description 目录Section
     */
    private static class BookCatalogSection extends SectionEntity<BookJson.BookItem> {

        /**
         * Header section whose label is the unit name, shown by convertHead.
         */
        public BookCatalogSection(boolean isHeader,String header) {super(isHeader,header);}

        /**
         * Content section; the lesson item becomes the t field read by convert.
         */
        public BookCatalogSection(BookJson.BookItem oItem) {
            super(oItem);
        }
    }
}
