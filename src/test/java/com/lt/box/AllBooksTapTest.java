/*
 * Robolectric tests of tapping the first book in the all-books list, run against the local content
 * server. A new book gets a download-manager entry, a row in the downloaded-books table and a tile
 * on my-books that is expected to unzip. A book that is already recorded and present on disk only
 * raises a toast. Each test calls open() itself, and close() tears the activity down after every
 * test.
 */
package com.lt.box;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lt.box.book.BookHelper;
import com.lt.box.book.bean.BookList;
import com.lt.box.book.downLoad.DownLoadMgr;
import com.lt.box.book.sql.LtUri;
import com.lt.box.book.ui.BookMainActivity2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

/** A tap on a book in 所有教材 queues its download on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AllBooksTapTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<BookMainActivity2> main;
    /**
     * all is the all-books list and mine the my-books tile list; open() looks both up once the
     * activity exists.
     */
    private RecyclerView all, mine;

    @After
    public void close() {
        main.pause().stop().destroy();
    }

    @Test
    public void tapQueuesDownloadOnMyBooks() throws Exception {
        ContentSite.start();
        open();
        tapFirstBook();
        // A non-null entry shows the tap handed the book to the download manager rather than only
        // switching pages.
        assertNotNull(DownLoadMgr.getInstance().getDownLoadInfo("eng1a_pep"));
        // The queued book is also written to the downloaded-books table, keyed by bookid.
        try (Cursor c = app.getContentResolver().query(LtUri.downLoadBooksUri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("eng1a_pep", c.getString(c.getColumnIndex("bookid")));
        }
        // the stand-in at full speed: the book may arrive before 我的课本 has reloaded
        DownloadTest.unzippedOnMyBooks(mine, "eng1a_pep");
        // The tile text is the grade heading followed directly by the book title, with no space
        // between them.
        assertEquals("一年级上英语 一年级上册 人教版", ((TextView) mine.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.book_title)).getText().toString());
    }

    @Test
    public void tapOnDownloadedBookSaysSo() throws Exception {
        ContentSite.start();
        BookList.Item item = ContentSite.listItem("eng1a_pep");
        // Records the book as downloaded, then gives it a minimal book.json in its book directory,
        // so the main screen finds it present on disk.
        app.getContentResolver().insert(LtUri.downLoadBooksUri, BookMainActivity2.getContentValuesByBookItem(item));
        Files.write(new File(BookHelper.getInstance().getSafeBookRootDir(app, "eng1a_pep"), "book.json").toPath(), "{\"bookpage\":[]}".getBytes());
        open();
        // Waits until the tile is bound and its mask is hidden, meaning the book counts as ready,
        // before tapping.
        Idle.until(() -> mine.findViewHolderForAdapterPosition(0) != null
                && mine.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.book_mask).getVisibility() == View.GONE);
        tapFirstBook();
        // The tap only shows this toast; no download entry is created for a book already on disk.
        assertEquals("已下载", ShadowToast.getTextOfLatestToast());
        assertNull(DownLoadMgr.getInstance().getDownLoadInfo("eng1a_pep"));
    }

    private void open() throws Exception {
        // setup() runs create through resume and a first layout, so views can be looked up at
        // once.
        main = Robolectric.buildActivity(BookMainActivity2.class, new Intent(app, BookMainActivity2.class)).setup();
        all = main.get().findViewById(R.id.rv);
        mine = main.get().findViewById(R.id.book_main_cover_list);
        // Position 0 is the first grade heading, so a holder at position 1 means the first book
        // row has been bound.
        Idle.until(() -> all.findViewHolderForAdapterPosition(1) != null);
    }

    /** Taps 英语 一年级上册 人教版, the first book under 一年级上; the main screen turns to 我的课本. */
    private void tapFirstBook() {
        all.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Page 1 of the main pager is my-books, and the tap is expected to switch to it at once.
        assertEquals(1, ((ViewPager) main.get().findViewById(R.id.viewPager)).getCurrentItem());
    }
}
