package com.lt.box.book.ui;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lt.box.ContentSite;
import com.lt.box.Idle;
import com.lt.box.R;
import com.lt.box.book.BookHelper;
import com.lt.box.book.bean.BookList;
import com.lt.box.book.downLoad.DownLoadMgr;
import com.lt.box.book.sql.LtUri;
import com.lt.box.comm.utils.FileUrl;
import com.lt.box.comm.utils.MD5;
import com.lt.box.comm.utils.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookOnlineListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Job 19: the cached list of the stored book path shows first, then the downloaded one, less
     * downloaded and login-only books; a cover opens the book's details.
     */
    @Test
    public void showsCachedThenDownloadedListAndOpensDetails() throws Exception {
        ContentSite.start();
        app.getSharedPreferences(app.getString(R.string.preference_data), 0).edit()
                .putString(MD5.getMD5(app.getString(R.string.book_path)), "1a").commit();
        String url = FileUrl.PublisherListUrl + "1a" + FileUrl.jsonSuffix;
        File cache = BookHelper.getInstance().getFileFromFileCache(app, MD5.getMD5(url));
        Tools.saveFile("{\"sections\":[{\"itemname\":\"旧目录\",\"item\":[{\"bookid\":\"old\",\"bookname\":\"旧书\",\"icon\":\"http://books.example/books/eng/title.jpg\"}]}]}",
                cache, "utf-8");
        app.getContentResolver().insert(LtUri.downLoadBooksUri, BookMainActivity2.getContentValuesByBookItem(ContentSite.listItem("eng1a_fltrp")));

        DownLoadMgr mgr = DownLoadMgr.getInstance();
        OkHttpClient client = mgr.mClient;
        CountDownLatch answer = new CountDownLatch(1);
        mgr.mClient = client.newBuilder().addInterceptor(chain -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new java.io.InterruptedIOException();
            }
            return chain.proceed(chain.request());
        }).build();
        BookOnlineListActivity list;
        try {
            list = Robolectric.buildActivity(BookOnlineListActivity.class,
                    new Intent(app, BookOnlineListActivity.class)).setup().get();
            Idle.until(() -> texts(list).contains("旧书"));
            assertEquals("[旧目录, 旧书]", texts(list).toString());
            answer.countDown();
            Idle.until(() -> !texts(list).contains("旧书"));
        } finally {
            answer.countDown();
            mgr.mClient = client;
        }
        assertEquals("[人民教育出版社, 英语 一年级上册 人教版, 外语教学与研究出版社]", texts(list).toString());
        assertTrue(Tools.readStrFromFile(cache).contains("eng1a_pep_plus"));

        ((ViewGroup) list.mBookCoverList.getChildAt(1)).findViewById(R.id.book_image).performClick();
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("eng1a_pep", details.getStringExtra(app.getString(R.string.click_read_book_Id)));
        assertEquals("eng1a_pep", ((BookList.Item) details.getParcelableExtra("Item")).bookid);
    }

    /** Section names and book titles as shown, in order. */
    private static List<String> texts(BookOnlineListActivity activity) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < activity.mBookCoverList.getChildCount(); i++) {
            View row = activity.mBookCoverList.getChildAt(i);
            for (int id : new int[]{R.id.section_name, R.id.book_title}) {
                TextView text = row.findViewById(id);
                if (text != null && text.getVisibility() == View.VISIBLE) {
                    shown.add(text.getText().toString());
                }
            }
        }
        return shown;
    }
}
