/*
 * Seeds one downloaded book before launching BookMainActivity2: a row in downLoadBooksUri plus a
 * book directory holding a minimal book.json. It then drives the first tile of the cover grid.
 * Opening the tile must start the catalogue and record the book as bought. Edit mode must delete
 * only after confirmation: the files and rows go on a worker, while the grid changes only when the
 * main looper runs. A double-tapped confirm must not leave a progress dialog up. tile() and
 * count() look only at adapter position 0 and at rows whose bookid is eng1a_pep.
 */
package com.lt.box;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lt.box.book.BookHelper;
import com.lt.box.book.bean.BookList;
import com.lt.box.book.sql.LtUri;
import com.lt.box.book.ui.BookCatalogActivity;
import com.lt.box.book.ui.BookMainActivity2;
import com.lt.box.comm.utils.MD5;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A downloaded book in 我的课本 opens into its catalogue; edit mode deletes it. */
@RunWith(RobolectricTestRunner.class)
public class MyBooksTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<BookMainActivity2> main;
    private RecyclerView mine;
    private File bookDir;

    @Before
    public void openWithDownloadedBook() throws Exception {
        ContentSite.start();
        BookList.Item item = ContentSite.listItem("eng1a_pep");
        // The row is what makes the book appear in the grid as a downloaded book.
        app.getContentResolver().insert(LtUri.downLoadBooksUri, BookMainActivity2.getContentValuesByBookItem(item));
        bookDir = BookHelper.getInstance().getSafeBookDirInSD(app, "eng1a_pep");
        // A book.json whose bookpage array is empty goes into the book directory before the
        // activity starts.
        Files.write(new File(bookDir, "book.json").toPath(), "{\"bookpage\":[]}".getBytes());
        main = Robolectric.buildActivity(BookMainActivity2.class, new Intent(app, BookMainActivity2.class)).setup();
        mine = main.get().findViewById(R.id.book_main_cover_list);
        // Tests click only after the first holder is bound and its mask is GONE. Until then tile()
        // returns a fresh TextView, which is VISIBLE, so the wait keeps polling instead of failing
        // on null.
        Idle.until(() -> mine.findViewHolderForAdapterPosition(0) != null && tile(R.id.book_mask).getVisibility() == View.GONE);
    }

    @After
    public void close() {
        // Tearing the controller down between tests keeps one activity's observers and threads
        // from reaching the next test.
        main.pause().stop().destroy();
    }

    @Test
    public void openingFinishedBookRecordsItAsBought() {
        tile(R.id.book_image).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(BookCatalogActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("eng1a_pep", next.getStringExtra("click_read_book_Id"));
        assertEquals("eng1a_pep", ((BookList.Item) next.getParcelableExtra("Item")).bookid);
        // Opening the tile leaves two records: one myBooksUri row, and a true Buy preference under
        // the MD5 of the book id.
        assertEquals(1, count(LtUri.myBooksUri));
        assertTrue(app.getSharedPreferences("Buy", 0).getBoolean(MD5.getMD5("eng1a_pep"), false));
    }

    @Test
    public void longPressThenConfirmedDeleteRemovesBook() throws Exception {
        // assertNotEquals accepts either INVISIBLE or GONE for the hidden select marker.
        assertNotEquals(View.VISIBLE, tile(R.id.book_select).getVisibility());
        tile(R.id.book_image).performLongClick();
        assertEquals(View.VISIBLE, tile(R.id.book_select).getVisibility());
        tile(R.id.book_select).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, count(LtUri.downLoadBooksUri)); // nothing goes before the confirmation
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the main thread runs just up to the click, which shows the progress and starts deleting
        while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog)) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Polls for up to 300 × 10 ms = 3 s while the worker removes the directory. The further
        // 200 ms gives the worker time after that removal before the counts are read.
        for (int i = 0; i < 300 && bookDir.exists(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        // the files went on a worker; the grid's data changes only on the main thread, not run since
        assertEquals(1, mine.getAdapter().getItemCount());
        // Once the main looper runs, the grid refreshes and position 0 shows the title 样例书. The
        // provider row and the directory must be gone by then.
        Idle.until(() -> "样例书".equals(((TextView) tile(R.id.book_title)).getText().toString()));
        assertEquals(0, count(LtUri.downLoadBooksUri));
        assertFalse(bookDir.exists());
    }

    @Test
    public void doubleTappedConfirmLeavesNoProgressUp() throws Exception {
        tile(R.id.book_image).performLongClick();
        tile(R.id.book_select).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The second click lands on the same dialog. After both clicks, no ProgressDialog may
        // still be showing once the grid has refreshed.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until(() -> "样例书".equals(((TextView) tile(R.id.book_title)).getText().toString())
                && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    private View tile(int id) {
        RecyclerView.ViewHolder holder = mine.findViewHolderForAdapterPosition(0);
        // Callers run inside Idle.until lambdas before binding has happened, so an unbound holder
        // yields an empty, visible TextView rather than null.
        return holder == null ? new TextView(app) : holder.itemView.findViewById(id);
    }

    private int count(Uri table) {
        // Counts only rows with bookid eng1a_pep. try-with-resources closes the cursor even when
        // the count is returned.
        try (Cursor c = app.getContentResolver().query(table, null, "bookid=?", new String[]{"eng1a_pep"}, null)) {
            return c.getCount();
        }
    }
}
