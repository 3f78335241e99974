/*
 * Robolectric tests that drive the download manager through the main screen and watch the first
 * my-books tile: its progress text, the mask that pauses and resumes, the error state and the
 * final unzip. A book is posted on the EventBus the way a tap in the all-books list does, with its
 * id and address changed. Site is a local HTTP server that releases the zip piece by piece under
 * test control, so a pause lands partway through the file; one variant answers a resume with the
 * whole file. unzippedOnMyBooks is shared with the other tests.
 */
package com.lt.box;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lt.box.book.BookHelper;
import com.lt.box.book.bean.BookList;
import com.lt.box.book.downLoad.DownLoadMgr;
import com.lt.box.book.ui.BookMainActivity2;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Semaphore;

import static org.junit.Assert.*;

/** The download manager as the tile in 我的课本 shows it: progress, pause, resume, error, unzip. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<BookMainActivity2> main;
    private RecyclerView mine;

    @After
    public void close() {
        main.pause().stop().destroy();
    }

    @Test
    public void tapPausesKeepingPartAndTapResumesWithRangeThenUnzips() throws Exception {
        Site site = new Site(false);
        long kept = pauseThenResume(site);
        // The resume must ask for exactly the bytes kept in the part file; for example, 4096 kept
        // bytes give bytes=4096-.
        assertEquals("bytes=" + kept + "-", site.range);
    }

    @Test
    public void resumeFromSiteThatIgnoresRangeStartsOver() throws Exception {
        // This site answers the range request with 200 and the whole file, so the download has to
        // start over and still unzip.
        pauseThenResume(new Site(true));
    }

    @Test
    public void damagedZipShowsErrorNotFinished() throws Exception {
        Site site = new Site(false);
        // The file downloads whole, but its first entry can no longer be unzipped.
        site.zip[0] ^= 0x55; // the first entry's header came damaged
        // Enough permits for every piece up front, so the download never waits on a step.
        site.pieces.release(1000);
        open();
        EventBus.getDefault().post(book("eng_bad", "http://127.0.0.1:" + site.server.getLocalPort() + "/book.zip"));
        // A failed unzip ends with the error text, no completion toast and the tile still masked.
        Idle.until(() -> "错误".equals(tileText()));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, tile(R.id.book_mask).getVisibility());
    }

    /** Downloads from the site, pauses partway and resumes; returns the bytes kept at the pause. */
    private long pauseThenResume(Site site) throws Exception {
        // The site listens on loopback at its own port, so this address does not go through the
        // content server.
        BookList.Item book = book("eng_slow", "http://127.0.0.1:" + site.server.getLocalPort() + "/book.zip");
        open();
        EventBus.getDefault().post(book); // what a tap in 所有教材 does
        // The partial download lives in this temp file until the unzip removes it.
        File part = BookHelper.getInstance().getSafeDownLoadTempFile(app, "eng_slow");
        // progress shows once a second: the site sends a piece a step until it does
        Idle.until(() -> {
            // One piece per looper step until the text ends in %, so the download is still running
            // when it is paused.
            site.pieces.release();
            return tileText().endsWith("%");
        });
        // the first book takes the demo tile, which hides the progress
        assertEquals(View.VISIBLE, tile(R.id.book_download_progress).getVisibility());
        // The first tap on the mask pauses the download.
        tile(R.id.book_mask).performClick();
        // Frees the server thread that may be waiting for permits after the pause.
        site.pieces.release(1000);
        Idle.until(() -> "暂停中".equals(tileText()));
        long kept = part.length();
        // A size strictly between 0 and the zip length shows the pause came partway.
        assertTrue(kept > 0 && kept < site.zip.length);

        // The second tap resumes, and the resume request carries a Range from the kept length.
        tile(R.id.book_mask).performClick();
        unzippedOnMyBooks(mine, "eng_slow");
        // The part file is gone once the unzip has finished.
        assertFalse(part.exists());
        return kept;
    }

    @Test
    public void missingFileShowsErrorAndDropsThePart() throws Exception {
        ContentSite.start();
        open();
        // a quick 404 may come before 我的课本 has reloaded
        EventBus.getDefault().post(book("eng_gone", "http://books.example/books/eng/gone.zip"));
        // The server has no file at this address, so it answers with not-found.
        File part = BookHelper.getInstance().getSafeDownLoadTempFile(app, "eng_gone");
        Idle.until(() -> "错误".equals(tileText()));
        // The part file must be deleted after the not-found answer.
        assertFalse(part.exists());
        // Removes the failed entry from the singleton manager, which outlives this test.
        DownLoadMgr.getInstance().remove("eng_gone");
    }

    /** Waits until 英语 一年级上册 人教版, the first tile of 我的课本, is unzipped (toast, book.json) and unmasked. */
    static void unzippedOnMyBooks(RecyclerView mine, String bookId) throws Exception {
        // The completion toast is the tile title followed by 下载完成; other ids match it only because
        // book() copies eng1a_pep's title.
        Idle.until(() -> "一年级上英语 一年级上册 人教版下载完成".equals(ShadowToast.getTextOfLatestToast()));
        Idle.until(() -> mine.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.book_mask).getVisibility() == View.GONE);
        // A parsed book.json for the id shows the unzip landed in the book directory.
        assertNotNull(BookHelper.getInstance().getBookJson(RuntimeEnvironment.getApplication(), bookId));
    }

    /** 英语 一年级上册 人教版 from the book list, under another id and address. */
    private BookList.Item book(String id, String url) {
        // A fresh copy is read, so changing its id and address touches no shared item.
        BookList.Item item = ContentSite.listItem("eng1a_pep");
        item.bookid = id;
        item.downloadurl = url;
        return item;
    }

    private void open() {
        main = Robolectric.buildActivity(BookMainActivity2.class, new Intent(app, BookMainActivity2.class)).setup();
        mine = main.get().findViewById(R.id.book_main_cover_list);
    }

    private View tile(int id) {
        RecyclerView.ViewHolder holder = mine.findViewHolderForAdapterPosition(0);
        // Before the tile is bound, a new empty TextView is returned, so polls read empty text
        // instead of failing on a null holder.
        return holder == null ? new TextView(app) : holder.itemView.findViewById(id);
    }

    private String tileText() {
        return ((TextView) tile(R.id.book_progress_text)).getText().toString();
    }

    /**
     * Serves book.zip outside the proxy: from the start a 2 KB piece per permit, from a Range at
     * once (the whole file with 200 when it ignores ranges).
     */
    private static class Site extends Thread {
        final byte[] zip = Files.readAllBytes(Paths.get(System.getProperty("content.site"), "books/eng/book.zip"));
        /**
         * Port 0 takes any free port on loopback.
         */
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        /**
         * There are no permits at the start, so a response from offset 0 waits before each 2 KB
         * piece until the test releases one.
         */
        final Semaphore pieces = new Semaphore(0);
        final boolean ignoresRange;
        /**
         * The last Range value seen; the test thread reads it, so it is volatile.
         */
        volatile String range;

        Site(boolean ignoresRange) throws IOException {
            this.ignoresRange = ignoresRange;
            // A daemon thread, so the accept loop never keeps the JVM alive.
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    Socket socket = server.accept();
                    // Each connection gets its own thread, so a first download waiting on permits
                    // doesn't block the resume request.
                    new Thread(() -> serve(socket)).start();
                }
            } catch (IOException closed) {
                // stops
            }
        }

        private void serve(Socket socket) {
            try (Socket s = socket) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                // Reads header lines up to the blank line that ends them, keeping the Range value.
                for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                    if (line.toLowerCase().startsWith("range:")) {
                        range = line.substring(6).trim();
                    }
                }
                // Keeps only the digits: bytes=0- gives 0, and bytes=6144- gives 6144.
                int asked = Integer.parseInt(range.replaceAll("\\D", ""));
                // A site that ignores ranges sends from offset 0 whatever was asked.
                int from = ignoresRange ? 0 : asked;
                // The status is 206 only when sending starts past 0; Content-Length counts the
                // bytes from there to the end.
                s.getOutputStream().write(("HTTP/1.1 " + (from > 0 ? "206 Partial Content" : "200 OK") + "\r\nContent-Length: "
                        + (zip.length - from) + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                for (int at = from; at < zip.length; at += 2048) {
                    // Only a request from the start is paced by permits; a resumed request,
                    // including a whole-file answer to it, is sent at once.
                    if (asked == 0) {
                        pieces.acquire();
                    }
                    s.getOutputStream().write(zip, at, Math.min(2048, zip.length - at));
                }
            } catch (Exception gone) {
                // the client went away
            }
        }
    }
}
