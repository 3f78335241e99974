/*
 * Drives LtProvider through the ContentResolver on its two book tables, downLoadBooksUri and
 * myBooksUri, and drives SelectionBuilder directly. The tests cover tables that stay independent,
 * replacement on a repeated bookid, change notices that a reload does not trigger again, an
 * unknown path, and selection arguments sent without a selection. names() reads a table sorted by
 * bookid and concatenates the book names through getBookItemByCursor, so an empty table reads as
 * "".
 */
package com.lt.box.book.sql;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.lt.box.ContentSite;
import com.lt.box.book.bean.BookList;
import com.lt.box.book.ui.BookMainActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The book store: LtProvider on content://com.lt.box1 and the SelectionBuilder under it. */
@RunWith(RobolectricTestRunner.class)
public class LtProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /** Insert, query, update and delete a book through the resolver, on each table alone. */
    @Test
    public void insertQueryUpdateDeleteOnBooksAndAllBooks() {
        BookList.Item item = ContentSite.listItem("eng1a_pep");
        // In each pair the first table is under test and the second must stay empty. The second
        // pair swaps roles, and the delete at the end of each pass leaves both tables empty for
        // the next.
        Uri[][] pairs = {{LtUri.downLoadBooksUri, LtUri.myBooksUri}, {LtUri.myBooksUri, LtUri.downLoadBooksUri}};
        for (Uri[] pair : pairs) {
            Uri uri = pair[0];
            // The insert returns the table URI with the new row id appended, and the first row in
            // an empty table is 1.
            assertEquals(uri + "/1", resolver.insert(uri, BookMainActivity2.getContentValuesByBookItem(item)).toString());
            assertEquals(item.bookname, names(uri));
            assertEquals("", names(pair[1]));

            ContentValues renamed = new ContentValues();
            renamed.put("bookname", "新名");
            String[] id = {item.bookid};
            // Update and delete each report exactly one affected row for the matching bookid.
            assertEquals(1, resolver.update(uri, renamed, "bookid=?", id));
            assertEquals("新名", names(uri));

            assertEquals(1, resolver.delete(uri, "bookid=?", id));
            assertEquals("", names(uri));
        }
    }

    @Test
    public void sameBookIdReplacesTheRow() {
        resolver.insert(LtUri.downLoadBooksUri, book("b1", "One"));
        // The second insert replaces the first, so the table reads "Two" rather than "OneTwo".
        resolver.insert(LtUri.downLoadBooksUri, book("b1", "Two"));
        assertEquals("Two", names(LtUri.downLoadBooksUri));
    }

    /** A screen that reloads its books on each change is told once per insert, not again by its own reload. */
    @Test
    public void reloadOnChangeDoesNotNotifyAgain() {
        // A one-element array lets the anonymous observer change the counter.
        int[] reloads = {0};
        resolver.registerContentObserver(LtUri.downLoadBooksUri, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                // The cap of 5 means a query that did notify again ends the loop and fails the
                // assertion instead of recursing for ever.
                if (++reloads[0] < 5) {
                    names(LtUri.downLoadBooksUri);
                }
            }
        });
        resolver.insert(LtUri.downLoadBooksUri, book("b1", "One"));
        // An observer built with a null handler is called directly inside notifyChange, so the
        // count is final once insert returns.
        assertEquals(1, reloads[0]);
    }

    @Test
    public void unknownPathChangesNothing() {
        Uri other = Uri.parse("content://com.lt.box1/other");
        // An unknown path hands back the given URI unchanged, returns no cursor, updates and
        // deletes nothing, and leaves both tables untouched.
        assertEquals(other, resolver.insert(other, book("b1", "One")));
        assertNull(resolver.query(other, null, null, null, null));
        assertEquals(0, resolver.update(other, book("b1", "One"), null, null));
        assertEquals(0, resolver.delete(other, null, null));
        assertEquals("", names(LtUri.downLoadBooksUri) + names(LtUri.myBooksUri));
    }

    @Test(expected = IllegalArgumentException.class)
    public void argumentsWithoutSelectionAreRefused() {
        // Passing arguments with an empty selection is refused rather than ignored.
        resolver.delete(LtUri.downLoadBooksUri, "", new String[]{"b1"});
    }

    @Test
    public void selectionsJoinWithAndKeepingArgumentOrder() {
        SelectionBuilder builder = new SelectionBuilder().setTable("book")
                .getBuilder("grade=?", new String[]{"3"}).getBuilder(null, null).getBuilder("bookid=?", new String[]{"b1"});
        assertEquals("(grade=?) AND (bookid=?)", builder.getSelection());
        assertArrayEquals(new String[]{"3", "b1"}, builder.getSelectionArgs());
    }

    /**
     * Only bookid and bookname are set, which is all names() and the replace test need.
     */
    private static ContentValues book(String id, String name) {
        ContentValues values = new ContentValues();
        values.put("bookid", id);
        values.put("bookname", name);
        return values;
    }

    private String names(Uri uri) {
        StringBuilder names = new StringBuilder();
        try (Cursor cursor = resolver.query(uri, null, null, null, "bookid ASC")) {
            while (cursor.moveToNext()) {
                names.append(BookMainActivity2.getBookItemByCursor(cursor).bookname);
            }
        }
        return names.toString();
    }
}
