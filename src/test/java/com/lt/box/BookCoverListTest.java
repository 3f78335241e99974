/*
 * Robolectric tests of the cover list. The screen reads the chosen grade, path and publisher from
 * shared preferences and lists that publisher's books from the local content server under
 * publisher headings. Books already in the downloaded-books table are left out, and a publisher
 * left with no books gets a note. The download button on a cover records the book and closes the
 * screen; the main screen, stopped underneath, shows and unzips the book when it comes back. Call
 * downloaded() before open(), because the list is built when the screen starts.
 */
package com.lt.box;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lt.box.book.bean.BookList;
import com.lt.box.book.sql.LtUri;
import com.lt.box.book.ui.BookCoverListActivity;
import com.lt.box.book.ui.BookMainActivity2;
import com.lt.box.comm.utils.MD5;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;

/** The grade's books of the chosen publisher, selected and queued for download. */
@RunWith(RobolectricTestRunner.class)
public class BookCoverListTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<BookMainActivity2> main;
    private ActivityController<BookCoverListActivity> covers;

    @After
    public void close() {
        // Either controller may be null when a test never built it, or already destroyed by the
        // test itself, so each is checked before it is torn down.
        for (ActivityController<?> c : new ActivityController<?>[]{covers, main}) {
            if (c != null && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
    }

    @Test
    public void selectedCoversAreRecordedAndDownloadOnMainScreen() throws Exception {
        ContentSite.start();
        // the main screen stays below while the grade picker leads here
        main = Robolectric.buildActivity(BookMainActivity2.class, new Intent(app, BookMainActivity2.class)).setup().pause().stop();
        open("人民教育出版社");
        BookCoverListActivity activity = covers.get();
        RecyclerView list = activity.findViewById(R.id.book_cover_recyclerView);
        assertEquals(2, list.getAdapter().getItemCount()); // eng1a_pep_plus needs a login
        // Row 0 is the publisher heading and row 1 is its first book.
        assertEquals("人民教育出版社", text(list, 0, R.id.section_name));
        assertEquals("英语 一年级上册 人教版", text(list, 1, R.id.book_title));

        // Tapping the cover image opens a popup menu instead of downloading at once.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.book_image).performClick();
        assertTrue(activity.mPopupMenu.isShowing());
        activity.mPopupMenu.getContentView().findViewById(R.id.cover_downloadBtn).performClick();
        // The download button records the book and finishes the cover list.
        assertTrue(activity.isFinishing());
        assertEquals("eng1a_pep", onlyBookId());
        // The cover screen is destroyed here, so close() skips it through its isDestroyed check.
        covers.pause().stop().destroy();

        // Bringing the main screen back is expected to switch it to my-books (page 1) and start
        // the recorded book's download.
        main.restart().resume();
        assertEquals(1, ((ViewPager) main.get().findViewById(R.id.viewPager)).getCurrentItem());
        RecyclerView mine = main.get().findViewById(R.id.book_main_cover_list);
        // the stand-in at full speed: the book may arrive before 我的课本 has reloaded
        DownloadTest.unzippedOnMyBooks(mine, "eng1a_pep");
        assertEquals("一年级上英语 一年级上册 人教版", text(mine, 0, R.id.book_title));
    }

    @Test
    public void allPublishersSkipDownloadedBooks() throws Exception {
        // Marks eng1a_fltrp as downloaded before the list opens, so only the other publisher's
        // book should remain.
        downloaded("eng1a_fltrp");
        open("全部出版社");
        RecyclerView list = covers.get().findViewById(R.id.book_cover_recyclerView);
        // Three rows: the first publisher's heading and its one book, then the second publisher's
        // heading on its own, which shows its no-book text.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("英语 一年级上册 人教版", text(list, 1, R.id.book_title));
        assertEquals("外语教学与研究出版社", text(list, 2, R.id.section_name));
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.header_no_book_text).getVisibility());
    }

    @Test
    public void publisherWithEverythingDownloadedSaysSo() throws Exception {
        downloaded("eng1a_fltrp");
        // This publisher's only book is downloaded, so the list has no rows and the screen-wide
        // note shows instead.
        open("外语教学与研究出版社");
        TextView note = covers.get().findViewById(R.id.no_book_notification_text);
        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals("您已下载全部书籍", note.getText().toString());
    }

    /** The cover list as the publisher list starts it, after the grade picker chose 一年级上册. */
    private void open(String publisher) throws Exception {
        // Keys are stored under the MD5 of their names, so the test writes them the same way;
        // commit() makes them visible before the screen reads them.
        app.getSharedPreferences("preference_data", 0).edit()
                .putString(MD5.getMD5("grade_name"), "一年级上册")
                .putString(MD5.getMD5("book_path"), "1a")
                .putString(MD5.getMD5("publisher_name"), publisher).commit();
        Intent intent = new Intent(app, BookCoverListActivity.class).putExtra("isIgnoreLocal", false);
        covers = Robolectric.buildActivity(BookCoverListActivity.class, intent).setup();
        // Rows are filled when loading ends and the progress bar leaves; one more step lets the
        // RecyclerView lay them out so that view holders exist.
        Idle.until(() -> covers.get().mProgressbar.getVisibility() != View.VISIBLE);
        Idle.step();
    }

    private void downloaded(String bookId) {
        // Only bookid is set; every other column comes from an otherwise empty item.
        BookList.Item item = new BookList.Item();
        item.bookid = bookId;
        app.getContentResolver().insert(LtUri.downLoadBooksUri, BookMainActivity2.getContentValuesByBookItem(item));
    }

    private String onlyBookId() {
        // Fails unless exactly one book was recorded, then returns its id.
        try (Cursor c = app.getContentResolver().query(LtUri.downLoadBooksUri, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(c.getColumnIndex("bookid"));
        }
    }

    /**
     * Fails on a row that isn't laid out, because findViewHolderForAdapterPosition returns null
     * for it.
     */
    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }
}
