/*
 * Lists the user's purchased textbooks in a vertical list under a header, plus the phone number
 * from the login. onCreate loads the list from BookHelper before setUIElement, which builds the
 * adapter, header and empty-state text from it. Tapping a row or its enter button opens
 * BookCatalogActivity with the book's id and item as extras. getLocalBooks offers another way to
 * build such a list, from downloaded rows marked as bought in preferences.
 */
package com.lt.box.book.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lt.box.R;
import com.lt.box.book.BookHelper;
import com.lt.box.book.bean.BookList;
import com.lt.box.book.sql.LtUri;
import com.lt.box.book.view.CustomToolbar;
import com.lt.box.comm.utils.MD5;
import com.lt.box.comm.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class BookOrderActivity extends AppCompatActivity {
    public CustomToolbar mToolbar;
    private TextView phoneTv;
    public BookOrderInfoAdapter mBookAdapter;
    public RecyclerView mViewBookList;

    private List<BookList.Item> mLocalBookList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_order);
        Tools.setStatusBarTransparent(getWindow());

        // Must run before setUIElement, which fills the adapter and chooses the empty-state
        // visibility from this list.
        mLocalBookList = BookHelper.getInstance().getBookBuyList(this);

        setUIElement();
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

    private void setUIElement(){
        mToolbar = findViewById(R.id.book_order_toolbar);
        mToolbar.setBackground(getResources().getColor(R.color.title_color));
        mToolbar.setTitle("我的订购");
        mToolbar.setBackBtnEvent(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 200 is set only by the toolbar back button; the system back key
                // finishes with the default result.
                setResult(200);
                finish();
            }
        });

        mViewBookList = findViewById(R.id.book_order_books);
        mBookAdapter = new BookOrderInfoAdapter(R.layout.layout_book_order_section);
        // addData appends, so the list shows exactly the books loaded in onCreate.
        mBookAdapter.addData(mLocalBookList);

        mViewBookList.setAdapter(mBookAdapter);
        mViewBookList.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));

        View mHeaderView = LayoutInflater.from(this).inflate(R.layout.layout_book_order_header, null);
        TextView mHeaderText = mHeaderView.findViewById(R.id.header);
        mHeaderText.setText("已购教材");
        // The header carries both the title and the "no book" text, so it is shown even when the
        // list is empty.
        mBookAdapter.addHeaderView(mHeaderView);
        mBookAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                BookList.Item item = (BookList.Item) adapter.getItem(position);

                Intent intent = new Intent(BookOrderActivity.this, BookCatalogActivity.class);
                intent.putExtra(getString(R.string.click_read_book_Id), item.bookid);
                intent.putExtra("Item", item);
                startActivity(intent);
            }
        });

        View mBookText = mHeaderView.findViewById(R.id.header_no_book_text);
        // With at least one purchased book the hint is hidden; with an empty list it is shown.
        if(mLocalBookList.size() >= 1){
            mBookText.setVisibility(View.GONE);
        }
        else{
            mBookText.setVisibility(View.VISIBLE);
        }

        phoneTv = findViewById(R.id.phoneTv);
        String phoneNum = LoginActivity.getPhone(this);
        // The number is only written when present; otherwise the layout's own text remains.
        if (!TextUtils.isEmpty(phoneNum)) {
            phoneTv.setText(phoneNum);
        }

    }


    /**
     * Scans downloaded books in bookid order and keeps those that are not demo books, have no
     * leftover temporary download file and whose MD5(bookid) flag in the "Buy" preferences is
     * true. If an exception occurs, the books gathered so far are returned.
     */
    private List<BookList.Item> getLocalBooks() {
        List<BookList.Item> itemList = new ArrayList<>();
        try {
            Cursor cursor = getContentResolver().query(LtUri.downLoadBooksUri, null, null, null, "bookid ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    BookList.Item item = BookMainActivity.getBookItemByCursor(cursor);
                    if (!BookHelper.getInstance().isDemo(item.bookid)
                            && !BookHelper.getInstance().checkDownLoadTempFileExist(this, item.bookid)) {
                        // The preferences are looked up again for each row; only the boolean for
                        // this book's hashed id is read.
                        SharedPreferences preferences = getSharedPreferences("Buy", MODE_PRIVATE);
                        boolean isBuy = preferences.getBoolean(MD5.getMD5(item.bookid), false);
                        if (isBuy) {
                            itemList.add(item);
                        }
                    }
                }
                cursor.close();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return itemList;
    }



    /**
     * Static so it holds no activity reference; it uses the base adapter's mContext to start
     * activities.
     */
    private static class BookOrderInfoAdapter extends BaseQuickAdapter<BookList.Item, BaseViewHolder> {

        public BookOrderInfoAdapter(int layoutResId) {
            super(layoutResId);
        }
        @Override
        protected void convert(BaseViewHolder helper, final BookList.Item item) {
            Button mBtnEnter = helper.getView(R.id.book_order_btn_enter);
            ImageView mImageBook = helper.getView(R.id.book_order_image_icon);
            BookHelper.getInstance().setImageView(mContext, mImageBook, item.icon, R.mipmap.default_icon, false);
            // The enter button opens the same catalogue screen with the same extras as a row tap.
            mBtnEnter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, BookCatalogActivity.class);
                    intent.putExtra(mContext.getString(R.string.click_read_book_Id), item.bookid);
                    intent.putExtra("Item", item);
                    mContext.startActivity(intent);
                }
            });
            helper.setText(R.id.book_order_text_name, item.bookname);
            helper.setText(R.id.book_order_text_publisher, "出版社：" + item.subtitle);
            // The remaining validity and the price are fixed strings, identical for every row and
            // not read from the item.
            String remainingTime = "有效期剩余：6个月";
            helper.setText(R.id.book_order_text_remain_time, remainingTime);
            helper.setText(R.id.book_order_text_price, "价格：" + "20.0" + "元");
        }
    }
}
