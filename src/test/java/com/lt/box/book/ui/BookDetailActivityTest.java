/*
 * Drives the book detail screen under Robolectric against the content site that
 * ContentSite.start() brings up. The first test goes from the detail view through the trial
 * catalogue, a login round trip and the payment dialog. The second test checks that a grade list
 * whose download failed is fetched again on the next load, not read from cache. Screens the detail
 * activity starts are read from its shadow. The exception is the login screen, which is built from
 * the intent the detail screen emitted and then driven. DownLoadMgr's shared OkHttpClient is
 * replaced only inside try/finally, so later tests get the real one back.
 */
package com.lt.box.book.ui;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.lt.box.ContentSite;
import com.lt.box.Idle;
import com.lt.box.R;
import com.lt.box.book.BookHelper;
import com.lt.box.book.bean.BookList;
import com.lt.box.book.downLoad.DownLoadMgr;
import com.lt.box.comm.utils.FileUrl;
import com.lt.box.comm.utils.MD5;
import com.lt.box.comm.utils.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookDetailActivityTest {

    /**
     * The Robolectric application, used as the Context for intents, string resources and the
     * BookHelper caches.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Details of the book handed over; the free trial opens its catalogue; buying first
     * logs in (type 2), then the payment dialog opens, and the payment answers unpaid.
     */
    @Test
    public void trialOpensCatalogueAndBuyLogsInThenPaymentFails() throws Exception {
        ContentSite.start();
        // The list entry for eng1a_pep; its bookid and bookname are what the screen and the
        // started intents must echo back.
        BookList.Item item = ContentSite.listItem("eng1a_pep");
        Intent start = new Intent(app, BookDetailActivity.class)
                .putExtra("Item", item).putExtra(app.getString(R.string.click_read_book_Id), item.bookid);
        // setup() runs the activity through create, start and resume, so the views asserted below
        // are already bound.
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, start).setup().get();

        assertEquals(item.bookname, detail.mBookName.getText().toString());
        assertEquals("版本：人民教育出版社", detail.mBookPublisher.getText().toString());
        assertEquals("免费体验", detail.mBookEnter.getText().toString());
        detail.mBookEnter.performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so the buy click below
        // is checked against what it alone starts.
        Intent trial = shadowOf(detail).getNextStartedActivity();
        assertEquals(BookCatalogActivity.class.getName(), trial.getComponent().getClassName());
        assertEquals(item.bookid, trial.getStringExtra(app.getString(R.string.click_read_book_Id)));
        assertEquals(item.bookid, ((BookList.Item) trial.getParcelableExtra("Item")).bookid);

        detail.mBookBuy.performClick();
        // Buying starts the login screen for a result, and the detail screen passes type 2 in its
        // extras.
        ShadowActivity.IntentForResult toLogin = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(2, toLogin.intent.getIntExtra("type", 0));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup().get();
        LoginActivityTest.submit(login, "13800138000", "secret1");
        assertTrue(login.isFinishing());
        // The login's result code is handed back by hand, because separately built activities do
        // not pass results to each other here; the detail screen answers by opening the payment
        // dialog.
        shadowOf(detail).receiveResult(toLogin.intent, shadowOf(login).getResultCode(), null);

        AlertDialog pay = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(pay.isShowing());
        pay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The payment answer comes back asynchronously, so the test waits for the failure toast
        // instead of checking right after the click.
        Idle.until(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        // An unpaid answer must leave the book marked as not charged.
        assertFalse(BookHelper.getInstance().isCharge(app, item.bookid));
        // the catalogue fetched on opening lands in the book cache before the test's folders go
        Idle.until(() -> BookHelper.getInstance().getFileFromBookCache(app, MD5.getMD5(item.catalogueurl)).exists());
    }

    /** A grade list that could not be loaded offline is downloaded on the next load, not read from an empty cache. */
    @Test
    public void gradeListFailedOfflineIsDownloadedNextTime() throws Exception {
        ContentSite.start();
        DownLoadMgr mgr = DownLoadMgr.getInstance();
        OkHttpClient client = mgr.mClient;
        // Every request through this client throws an IOException, so the first grade load fails
        // as if offline.
        mgr.mClient = client.newBuilder().addInterceptor(chain -> {
            throw new IOException("offline");
        }).build();
        try {
            loadGrades();
        } finally {
            // Restored in finally so the singleton holds the real client for the second load even
            // when the first one throws.
            mgr.mClient = client;
        }
        loadGrades();
        // Equal text in the served grade file and the cached copy shows that the second load
        // downloaded and cached the list.
        File served = new File(System.getProperty("content.site"), "json/grade.json");
        File cached = BookHelper.getInstance().getFileFromFileCache(app, MD5.getMD5(FileUrl.GradeListUrl));
        assertEquals(Tools.readStrFromFile(served), Tools.readStrFromFile(cached));
    }

    private void loadGrades() throws Exception {
        // The task is built with the application context alone; no detail activity is needed.
        BookDetailActivity.LoadGradeInfoTask task = new BookDetailActivity.LoadGradeInfoTask(app);
        task.execute();
        // Waits on the AsyncTask's own status so neither the next load nor the assertions race the
        // background work.
        Idle.until(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }
}
