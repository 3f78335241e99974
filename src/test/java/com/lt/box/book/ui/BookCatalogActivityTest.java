/*
 * Opens BookCatalogActivity for books from the content site's list and checks the catalogue list
 * the screen builds. A unit change starts a header, and an unbought book's list is cut short. A
 * bought book shows every entry with no trial marks. The tests also check which page the reader
 * opens and where the buy button leads. The catalogue comes either from the content site, which
 * caches it under the MD5 of catalogueurl, or from JSON the tests write straight into that cache
 * or into book.json in the book directory. open() and rows() are package-level helpers that other
 * tests can reuse.
 */
package com.lt.box.book.ui;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.SectionEntity;
import com.lt.box.ContentSite;
import com.lt.box.Idle;
import com.lt.box.R;
import com.lt.box.book.BookHelper;
import com.lt.box.book.bean.BookJson;
import com.lt.box.book.bean.BookList;
import com.lt.box.book.sql.LtUri;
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
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookCatalogActivityTest {

    /**
     * The intent must carry both the book id, under the string-resource key, and the parcelable
     * item.
     */
    static BookCatalogActivity open(BookList.Item item) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, BookCatalogActivity.class);
        intent.putExtra(app.getString(R.string.click_read_book_Id), item.bookid);
        intent.putExtra("Item", item);
        BookCatalogActivity a = Robolectric.buildActivity(BookCatalogActivity.class, intent).setup().get();
        // The adapter is created only after the catalogue loads. The extra step lets list updates
        // already posted run before rows are read.
        Idle.until(() -> a.mBookRecyclerAdapter != null);
        Idle.step();
        return a;
    }

    /**
     * Flattens the adapter data: headers become "#" + header and items become their title, joined
     * by "|", for example "#U1|A|Note|B".
     */
    static String rows(BookCatalogActivity a) {
        List<String> rows = new ArrayList<>();
        for (Object o : ((BaseQuickAdapter<?, ?>) a.mBookCatalogView.getAdapter()).getData()) {
            SectionEntity<BookJson.BookItem> s = (SectionEntity<BookJson.BookItem>) o;
            rows.add(s.isHeader ? "#" + s.header : s.t.title);
        }
        return String.join("|", rows);
    }

    @Test
    public void catalogueFromZipOffersTrialAndOpensReader() throws Exception {
        ContentSite.start();
        BookList.Item item = ContentSite.listItem("eng1a_pep");
        BookCatalogActivity a = open(item);
        Application app = RuntimeEnvironment.getApplication();
        // Loading fetched the catalogue and stored it in the book cache under the MD5 of
        // catalogueurl.
        assertTrue(BookHelper.getInstance().getFileFromBookCache(app, MD5.getMD5(item.catalogueurl)).exists());
        assertEquals("#Unit 1 Hello|Lesson 1|Lesson 2|Lesson 3|Lesson 4|#Unit 2 My Family|Lesson 5|Lesson 6|Lesson 7|Lesson 8"
                + "|#Unit 3 Colours|Lesson 9|Lesson 10", rows(a));
        RecyclerView list = a.mBookCatalogView;
        // Adapter positions run one ahead of rows(), since position 0 is a view outside the data.
        // Position 3 therefore holds Lesson 2, after the leading view, the Unit 1 header and
        // Lesson 1.
        View lesson2 = list.findViewHolderForAdapterPosition(3).itemView;
        // A visible experience marker flags an entry that can be tried before buying.
        assertEquals(View.VISIBLE, lesson2.findViewById(R.id.experience).getVisibility());
        lesson2.findViewById(R.id.section).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ClickReadActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.intent.getIntExtra(app.getString(R.string.click_read_book_page), -1));
        // The reader is started for a result, so its answer comes back to this screen under
        // request code 1000.
        assertEquals(1000, started.requestCode);

        a.mBookBuyBtn.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming the dialog ends in the failure toast, because no payment completes in the
        // test.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.step();
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
    }

    /** A catalogue with an item without unit or page index, and a charged item (index 12) before a free one. */
    private static final String RULES_JSON = "{\"bookpage\":%s,\"bookaudio\":{\"bookitem\":["
            + "{\"title\":\"A\",\"unit\":\"U1\",\"page\":1,\"pageindex\":[0]},"
            + "{\"title\":\"Note\",\"unit\":\"\",\"page\":3,\"pageindex\":[]},"
            + "{\"title\":\"B\",\"unit\":\"U1\",\"page\":2,\"pageindex\":[1]},"
            + "{\"title\":\"C\",\"unit\":\"U2\",\"page\":13,\"pageindex\":[12]},"
            + "{\"title\":\"D\",\"unit\":\"U3\",\"page\":3,\"pageindex\":[2]}]}}";
    /**
     * A single page with no track info. Its JSON fills the bookpage slot of RULES_JSON.
     */
    private static final String ONE_PAGE = "[{\"page_name\":\"p.jpg\",\"page_url\":\"http://books.example/p.jpg\",\"track_info\":[]}]";

    /** eng1a_fltrp with its catalogue already cached as the given JSON. */
    private static BookList.Item cachedBook(String pages) {
        BookList.Item item = ContentSite.listItem("eng1a_fltrp");
        // The same cache path open() reads, so the activity finds this catalogue and never fetches
        // one.
        File cache = BookHelper.getInstance().getFileFromBookCache(RuntimeEnvironment.getApplication(), MD5.getMD5(item.catalogueurl));
        Tools.saveFile(String.format(RULES_JSON, pages), cache, "utf-8");
        return item;
    }

    @Test
    public void unpaidListStopsAtFirstItemFromPageTenAndHeadsEachUnitChange() throws Exception {
        BookCatalogActivity a = open(cachedBook(ONE_PAGE));
        // The list stops at C, whose page index 12 ends it, so D is dropped even though its index
        // is 2. Note's empty unit starts no new header.
        assertEquals("#U1|A|Note|B", rows(a));
        // Four data rows plus one view before them and one after.
        assertEquals(1 + 4 + 1, a.mBookCatalogView.getAdapter().getItemCount());
    }

    @Test
    public void paidBookListsEveryItemWithoutTrialMarks() throws Exception {
        BookList.Item item = cachedBook(ONE_PAGE);
        Application app = RuntimeEnvironment.getApplication();
        // A myBooksUri row is what makes the book count as bought.
        app.getContentResolver().insert(LtUri.myBooksUri, BookMainActivity.getContentValuesByBookItem(item));
        BookCatalogActivity a = open(item);
        assertEquals("#U1|A|Note|B|#U2|C|#U3|D", rows(a));
        // Eight data rows plus only the leading view; the trailing view counted in the unpaid list
        // is absent here.
        assertEquals(1 + 8, a.mBookCatalogView.getAdapter().getItemCount());
        assertEquals(View.GONE, a.mBookBuyBtn.getVisibility());
        // Position 3 is Note, one ahead of its place in rows().
        View note = a.mBookCatalogView.findViewHolderForAdapterPosition(3).itemView;
        assertEquals(View.GONE, note.findViewById(R.id.experience).getVisibility());
        // without a page index the entry opens its page number
        note.findViewById(R.id.section).performClick();
        Intent read = shadowOf(a).getNextStartedActivity();
        // Note has no page index, so its page value 3 is passed instead.
        assertEquals(3, read.getIntExtra(app.getString(R.string.click_read_book_page), -1));
    }

    @Test
    public void bookWithoutPagesCannotBeRead() throws Exception {
        BookCatalogActivity a = open(cachedBook("[]"));
        // Position 2 is entry A. With an empty bookpage array, tapping it shows a toast and starts
        // nothing.
        a.mBookCatalogView.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.section).performClick();
        assertEquals("本书暂不支持跟读", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** A book whose pages are on the device but that has no downloaded row heads its own catalogue, not the last one's. */
    @Test
    public void bookOnDeviceWithoutRowShowsItself() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BookList.Item pep = ContentSite.listItem("eng1a_pep");
        BookList.Item fltrp = ContentSite.listItem("eng1a_fltrp");
        for (BookList.Item item : new BookList.Item[]{pep, fltrp}) {
            // Both books get a book.json in their root directory, but only pep gets a downloaded
            // row.
            File json = new File(BookHelper.getInstance().getSafeBookRootDir(app, item.bookid), "book.json");
            Tools.saveFile(String.format(RULES_JSON, ONE_PAGE), json, "utf-8");
        }
        app.getContentResolver().insert(LtUri.downLoadBooksUri, BookMainActivity.getContentValuesByBookItem(pep));
        // The title joins bookname and grade. Each book must show its own title even though only
        // pep has a row.
        assertEquals(pep.bookname + pep.grade, open(pep).mBookName.getText().toString());
        assertEquals(fltrp.bookname + fltrp.grade, open(fltrp).mBookName.getText().toString());
    }

    @Test
    public void downloadedBookAsksForLoginBeforePayment() throws Exception {
        BookList.Item item = ContentSite.listItem("eng1a_fltrp");
        Application app = RuntimeEnvironment.getApplication();
        File json = new File(BookHelper.getInstance().getSafeBookRootDir(app, item.bookid), "book.json");
        Tools.saveFile(String.format(RULES_JSON, ONE_PAGE), json, "utf-8");
        // A downloaded row without a myBooksUri row leaves the book unbought, so its list stops
        // before C.
        app.getContentResolver().insert(LtUri.downLoadBooksUri, BookMainActivity.getContentValuesByBookItem(item));
        BookCatalogActivity a = open(item);
        assertEquals("#U1|A|Note|B", rows(a));
        a.mBookBuyBtn.performClick();
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(3, login.intent.getIntExtra("type", 0));
        // Delivering result code 200 from login brings up the payment dialog.
        shadowOf(a).receiveResult(login.intent, 200, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
