/*
 * Follows the main screen's my-book button to the order screen. A stored phone number and one row
 * in the my-books table are set up first. The order screen must then show both and open the bought
 * book's catalogue when the row is tapped.
 */
package com.lt.box.book.ui;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.lt.box.Idle;
import com.lt.box.ContentSite;
import com.lt.box.R;
import com.lt.box.book.bean.BookList;
import com.lt.box.book.sql.LtUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookOrderActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** After login, "my book" lists the bought books with the phone; a tap opens the catalogue. */
    @Test
    public void myBookListsBoughtBooksWithPhoneAndOpensCatalogue() throws Exception {
        // The phone number is kept in the default shared preferences, and the order screen shows
        // it unchanged.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("phone", "13800138000").commit();
        BookList.Item bought = ContentSite.listItem("eng1a_pep");
        app.getContentResolver().insert(LtUri.myBooksUri, BookMainActivity2.getContentValuesByBookItem(bought));

        ActivityController<BookMainActivity2> controller = Robolectric.buildActivity(BookMainActivity2.class).setup();
        BookMainActivity2 main = controller.get();
        main.findViewById(R.id.book_main_btn_mybook).performClick();
        // The order screen is built from the intent the main screen emitted, so the button's own
        // extras are what gets tested.
        BookOrderActivity orders = Robolectric.buildActivity(BookOrderActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        assertEquals("13800138000", ((TextView) orders.findViewById(R.id.phoneTv)).getText().toString());
        // Rows load asynchronously; with two children the bought book is the second, at index 1.
        Idle.until(() -> orders.mViewBookList.getChildCount() == 2);
        View row = orders.mViewBookList.getChildAt(1);
        assertEquals(bought.bookname, ((TextView) row.findViewById(R.id.book_order_text_name)).getText().toString());

        row.performClick();
        Intent catalogue = shadowOf(orders).getNextStartedActivity();
        assertEquals(BookCatalogActivity.class.getName(), catalogue.getComponent().getClassName());
        assertEquals("eng1a_pep", catalogue.getStringExtra(app.getString(R.string.click_read_book_Id)));
        assertEquals("eng1a_pep", ((BookList.Item) catalogue.getParcelableExtra("Item")).bookid);
        controller.destroy(); // leaves no subscriber on the shared EventBus
    }
}
