package com.lt.box;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.lt.box.book.sql.LtUri;
import com.lt.box.book.sql.SelectionBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** The book store: LtProvider on content://com.lt.box1 and the SelectionBuilder under it. */
@RunWith(RobolectricTestRunner.class)
public class LtProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void booksAndAllBooksAreSeparateTables() {
        assertEquals(LtUri.downLoadBooksUri + "/1", resolver.insert(LtUri.downLoadBooksUri, book("b1", "One")).toString());
        assertEquals(LtUri.myBooksUri + "/1", resolver.insert(LtUri.myBooksUri, book("b2", "Two")).toString());
        for (Uri table : new Uri[]{LtUri.downLoadBooksUri, LtUri.myBooksUri}) {
            String id = table == LtUri.downLoadBooksUri ? "b1" : "b2";
            assertEquals(1, count(table));
            ContentValues name = new ContentValues();
            name.put("bookname", "New");
            assertEquals(1, resolver.update(table, name, "bookid=?", new String[]{id}));
            assertEquals("New", bookname(table, id));
            assertEquals(1, resolver.delete(table, "bookid=?", new String[]{id}));
            assertEquals(0, count(table));
        }
    }

    @Test
    public void sameBookIdReplacesTheRow() {
        resolver.insert(LtUri.downLoadBooksUri, book("b1", "One"));
        resolver.insert(LtUri.downLoadBooksUri, book("b1", "Two"));
        assertEquals(1, count(LtUri.downLoadBooksUri));
        assertEquals("Two", bookname(LtUri.downLoadBooksUri, "b1"));
    }

    @Test
    public void unknownPathChangesNothing() {
        Uri other = Uri.parse("content://com.lt.box1/other");
        assertEquals(other, resolver.insert(other, book("b1", "One")));
        assertNull(resolver.query(other, null, null, null, null));
        assertEquals(0, resolver.update(other, book("b1", "One"), null, null));
        assertEquals(0, resolver.delete(other, null, null));
        assertEquals(0, count(LtUri.downLoadBooksUri) + count(LtUri.myBooksUri));
    }

    @Test(expected = IllegalArgumentException.class)
    public void argumentsWithoutSelectionAreRefused() {
        resolver.delete(LtUri.downLoadBooksUri, "", new String[]{"b1"});
    }

    @Test
    public void selectionsJoinWithAndKeepingArgumentOrder() {
        SelectionBuilder builder = new SelectionBuilder().setTable("book")
                .getBuilder("grade=?", new String[]{"3"}).getBuilder(null, null).getBuilder("bookid=?", new String[]{"b1"});
        assertEquals("(grade=?) AND (bookid=?)", builder.getSelection());
        assertArrayEquals(new String[]{"3", "b1"}, builder.getSelectionArgs());
    }

    private static ContentValues book(String id, String name) {
        ContentValues values = new ContentValues();
        values.put("bookid", id);
        values.put("bookname", name);
        return values;
    }

    private int count(Uri table) {
        try (Cursor c = resolver.query(table, null, null, null, null)) {
            return c.getCount();
        }
    }

    private String bookname(Uri table, String id) {
        try (Cursor c = resolver.query(table, new String[]{"bookname"}, "bookid=?", new String[]{id}, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }
}
