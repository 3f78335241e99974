/*
 * Starts the local content server once per JVM, serving the directory named by the content.site
 * property on the port named by http.proxyPort, so the app's proxied requests reach it. listItem
 * gives tests a book item from the 1a.json asset list without going through the UI.
 */
package com.lt.box;

import com.example.books.ContentServer;
import com.lt.box.book.bean.BookList;
import com.lt.box.comm.utils.Tools;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.BindException;

/**
 * Starts the content-server stand-in on the port the JVM proxy setting names, once per run, and
 * reads the books it lists.
 */
public class ContentSite {

    public static void start() throws Exception {
        // A server that is already running is reused.
        if (ContentServer.get() != null) {
            return;
        }
        try {
            ContentServer.start(new File(System.getProperty("content.site")), Integer.getInteger("http.proxyPort"));
        } catch (BindException alreadyRunning) {
            // started by an earlier sandbox of this run
        }
    }

    /** The book with this id from the 一年级上 list (1a.json), freshly read. */
    public static BookList.Item listItem(String bookId) {
        // The list is parsed fresh on every call, so a caller may change the returned item without
        // affecting later callers.
        BookList list = Tools.getJsonClass(Tools.getFileFromAssets(RuntimeEnvironment.getApplication(), "1a.json"), BookList.class);
        for (BookList.Sections s : list.sections) {
            for (BookList.Item i : s.item) {
                if (i.bookid.equals(bookId)) {
                    return i;
                }
            }
        }
        // An unknown id fails the test, with the id as the message.
        throw new AssertionError(bookId);
    }
}
