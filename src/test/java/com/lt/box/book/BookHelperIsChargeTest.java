/*
 * Checks when BookHelper.isCharge counts a book as bought. A row for the book id in myBooksUri is
 * enough. A true Buy preference under the MD5 of the book id is not. Both tests use the content
 * site's list item for eng1a_pep.
 */
package com.lt.box.book;

import android.app.Application;
import android.content.Context;

import com.lt.box.ContentSite;
import com.lt.box.book.bean.BookList;
import com.lt.box.book.sql.LtUri;
import com.lt.box.book.ui.BookMainActivity2;
import com.lt.box.comm.utils.MD5;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BookHelperIsChargeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BookList.Item item = ContentSite.listItem("eng1a_pep");

    @Test
    public void bookWithRowInAllBooksIsBought() {
        // The row is built with the same getContentValuesByBookItem the main screen uses to store
        // books.
        app.getContentResolver().insert(LtUri.myBooksUri, BookMainActivity2.getContentValuesByBookItem(item));
        assertTrue(BookHelper.getInstance().isCharge(app, item.bookid));
    }

    /** The provider always answers with a cursor, so the "Buy" preference fallback never decides. */
    @Test
    public void buyPreferenceWithoutRowIsNotBought() {
        // commit() writes synchronously, so the preference is present when isCharge runs.
        app.getSharedPreferences("Buy", Context.MODE_PRIVATE).edit().putBoolean(MD5.getMD5(item.bookid), true).commit();
        assertFalse(BookHelper.getInstance().isCharge(app, item.bookid));
    }
}
