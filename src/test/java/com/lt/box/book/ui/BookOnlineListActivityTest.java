/*
 * Tests the online book list screen in two phases: first the list cached from an earlier visit,
 * then the list the content site serves. open() makes both phases deterministic by storing the
 * book path, writing the cached list, recording one book as downloaded, and holding every HTTP
 * request on a latch until the cached view has been seen. texts() and notices() flatten the
 * visible rows of mBookCoverList into strings, so each phase can be asserted as a whole.
 * DownLoadMgr's OkHttpClient is swapped for a gated copy and always put back in finally.
 */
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
import java.util.function.Predicate;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookOnlineListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The cached list of the stored book path shows first, then the downloaded one, less
     * downloaded and login-only books; a cover opens the book's details.
     */
    @Test
    public void showsCachedThenDownloadedListAndOpensDetails() throws Exception {
        // The cached list has one section with one book, so the cached phase must show exactly
        // that section name and that title.
        BookOnlineListActivity list = open("{\"sections\":[{\"itemname\":\"旧目录\",\"item\":[{\"bookid\":\"old\",\"bookname\":\"旧书\",\"icon\":\"http://books.example/books/eng/title.jpg\"}]}]}",
                shown -> texts(shown).toString().equals("[旧目录, 旧书]"));
        // Downloaded and login-only books are dropped, so a single title remains and the last
        // section shows only its name.
        assertEquals("[人民教育出版社, 英语 一年级上册 人教版, 外语教学与研究出版社]", texts(list).toString());
        // The cache file now holds the newly downloaded list, including eng1a_pep_plus even though
        // that book is not shown.
        assertTrue(Tools.readStrFromFile(cache()).contains("eng1a_pep_plus"));

        ((ViewGroup) list.mBookCoverList.getChildAt(1)).findViewById(R.id.book_image).performClick();
        // Child 1 is the row of the first title, right after the section head at child 0; its
        // cover starts the detail screen with the book id both as a string extra and inside the
        // parcelled Item.
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("eng1a_pep", details.getStringExtra(app.getString(R.string.click_read_book_Id)));
        assertEquals("eng1a_pep", ((BookList.Item) details.getParcelableExtra("Item")).bookid);
    }

    /** A section head that said "no books" in the cached list says so no more once its section has books. */
    @Test
    public void noBookNoticeLeavesASectionThatNowHasBooks() throws Exception {
        // The cached section holds only eng1a_fltrp, which open() records as downloaded, so that
        // section is left with no books and its notice shows.
        BookOnlineListActivity list = open("{\"sections\":[{\"itemname\":\"人民教育出版社\",\"item\":[{\"bookid\":\"eng1a_fltrp\"}]}]}",
                shown -> notices(shown).equals("[人民教育出版社]"));
        // After the download the notice has left the section that now has books and shows on the
        // one that has none.
        assertEquals("[外语教学与研究出版社]", notices(list));
    }

    /**
     * Opens the list of the stored book path 1a, with eng1a_fltrp downloaded and the given list
     * cached by an earlier visit; the server answers once the cached list shows as expected.
     */
    private BookOnlineListActivity open(String cached, Predicate<BookOnlineListActivity> cachedShown) throws Exception {
        ContentSite.start();
        // Stores 1a as the book path under the MD5 of the book_path string; cache() builds its
        // publisher list URL from the same 1a.
        app.getSharedPreferences(app.getString(R.string.preference_data), 0).edit()
                .putString(MD5.getMD5(app.getString(R.string.book_path)), "1a").commit();
        Tools.saveFile(cached, cache(), "utf-8");
        // Records eng1a_fltrp in the downloaded-books table so the screen leaves it out of both
        // lists.
        app.getContentResolver().insert(LtUri.downLoadBooksUri, BookMainActivity2.getContentValuesByBookItem(ContentSite.listItem("eng1a_fltrp")));

        DownLoadMgr mgr = DownLoadMgr.getInstance();
        OkHttpClient client = mgr.mClient;
        CountDownLatch answer = new CountDownLatch(1);
        // Each request waits on the latch until the cached view has been checked, so the two
        // phases cannot merge; an interrupt becomes an InterruptedIOException so OkHttp sees it as
        // an I/O failure.
        mgr.mClient = client.newBuilder().addInterceptor(chain -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new java.io.InterruptedIOException();
            }
            return chain.proceed(chain.request());
        }).build();
        try {
            BookOnlineListActivity list = Robolectric.buildActivity(BookOnlineListActivity.class,
                    new Intent(app, BookOnlineListActivity.class)).setup().get();
            Idle.until(() -> cachedShown.test(list));
            // Lets the held requests through once the cached phase is confirmed.
            answer.countDown();
            Idle.until(() -> texts(list).contains("英语 一年级上册 人教版"));
            return list;
        } finally {
            // A second countDown does nothing on a latch already at zero, and it frees the
            // requests if the cached check timed out, so no OkHttp thread stays blocked.
            answer.countDown();
            mgr.mClient = client;
        }
    }

    private File cache() {
        // The file-cache key is the MD5 of the publisher list URL for book path 1a, which is the
        // file the screen reads first and then overwrites.
        return BookHelper.getInstance().getFileFromFileCache(app, MD5.getMD5(FileUrl.PublisherListUrl + "1a" + FileUrl.jsonSuffix));
    }

    /** The section names whose no-book notice shows. */
    private static String notices(BookOnlineListActivity activity) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < activity.mBookCoverList.getChildCount(); i++) {
            View row = activity.mBookCoverList.getChildAt(i);
            // Rows without a notice view, such as book rows, give null and are skipped.
            View notice = row.findViewById(R.id.header_no_book_text);
            if (notice != null && notice.getVisibility() == View.VISIBLE) {
                shown.add(((TextView) row.findViewById(R.id.section_name)).getText().toString());
            }
        }
        return shown.toString();
    }

    /** Section names and book titles as shown, in order. */
    private static List<String> texts(BookOnlineListActivity activity) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < activity.mBookCoverList.getChildCount(); i++) {
            View row = activity.mBookCoverList.getChildAt(i);
            // Within a row the section name comes before the title, and only visible views count,
            // so hidden views stay out of the list.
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
