/*
 * Exercises the click-read screen. Tapping a sentence area on a page image plays that sentence's
 * audio segment and shows its translation. Continuous, repeat and single-sentence loop modes, a
 * catalogue drawer, a thumbnail strip and a payment gate from page index 10 are covered too.
 * Readers are opened through start(), which waits until the current page has drawn, and are kept
 * in opened so tearDown stops their audio before destroying them. Books come from the unpacked
 * demo book, from the content site's catalogue, or from book JSON written straight into the book
 * cache under the MD5 of its URL. Two tests use a small loopback HTTP server to cut off or fail
 * downloads. Several helpers are static and package-visible so other reader tests can reuse them.
 */
package com.lt.box.book.ui;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lt.box.ContentSite;
import com.lt.box.Idle;
import com.lt.box.R;
import com.lt.box.book.BookHelper;
import com.lt.box.book.bean.BookJson;
import com.lt.box.book.bean.BookList;
import com.lt.box.book.sql.LtUri;
import com.lt.box.book.view.ClickReadView;
import com.lt.box.comm.utils.MD5;
import com.lt.box.comm.utils.Tools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClickReadActivityTest {

    /**
     * Every reader a test opened, released together in tearDown.
     */
    private final List<ActivityController<ClickReadActivity>> opened = new ArrayList<>();

    /**
     * Runs even when a test fails, so no reader keeps playing into the next test.
     */
    @After
    public void tearDown() {
        finish(opened);
    }

    /**
     * Stops the audio (which, left playing, would keep the main looper busy), lets the click
     * debouncing shared by all activities re-enable itself, and destroys the readers.
     */
    static void finish(List<ActivityController<ClickReadActivity>> readers) {
        for (ActivityController<ClickReadActivity> c : readers) {
            c.get().mAudioHelper.stopAudio();
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<ClickReadActivity> c : readers) {
            // Pause, stop, destroy, in the order the lifecycle requires.
            c.pause().stop().destroy();
        }
    }

    /** Starts the reader and waits until its current page shows with its audio at hand. */
    static ActivityController<ClickReadActivity> start(Intent intent) throws Exception {
        ActivityController<ClickReadActivity> c = Robolectric.buildActivity(ClickReadActivity.class, intent).setup();
        ClickReadActivity a = c.get();
        // The adapter, its container for the current page, the drawn image and the hidden loading
        // view must all be present; containers is indexed by the pager's current item, and a page
        // not built yet is null there.
        Idle.until(() -> a.adapter != null && a.adapter.containers[a.mViewPage.getCurrentItem()] != null
                && page(a).getDrawable() != null && a.mLoadingView.getVisibility() == View.GONE);
        return c;
    }

    /** Unpacks the demo book as the launch does (in the background) and waits for the file. */
    public static File demoAudio(String mp3) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // p12.mp3 is awaited whatever mp3 was asked for, so the archive counts as unpacked once
        // that file exists.
        BookHelper.getInstance().copyAndUnzipDemoBook(app);
        Idle.until(() -> BookHelper.getInstance().getBookAudio(app, "tape1a_0", "p12.mp3", false) != null);
        // A missing file gives null, which the download test relies on.
        return BookHelper.getInstance().getBookAudio(app, "tape1a_0", mp3, false);
    }

    /** The intent the main screen's demo book tile starts. */
    static Intent demoIntent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        demoAudio("p12.mp3");
        Intent intent = new Intent(app, ClickReadActivity.class);
        // Only the book id is set; unlike bookIntent(), no JSON URL goes with the demo book.
        intent.putExtra(app.getString(R.string.click_read_book_Id), BookHelper.getInstance().getDemoBookID());
        return intent;
    }

    /**
     * Runs the main looper one message at a time until done: audio plays faster than real time
     * here, so a sentence can come and go within one step of Idle.
     */
    public static void runUntil(Callable<Boolean> done) throws Exception {
        // A twenty-second wall-clock bound in nanoseconds, so a flow that never ends fails instead
        // of hanging.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!done.call()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out");
            }
            // A zero next task time is read as an empty queue, so the loop sleeps briefly and lets
            // background threads post work instead of spinning.
            if (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()) {
                Thread.sleep(2);
            } else {
                // done is checked after each single task, which catches states that last only
                // between two messages.
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    static ClickReadView page(ClickReadActivity a) {
        // The click-read view of the page the pager shows; this throws if that page's container
        // has not been built yet.
        return a.adapter.containers[a.mViewPage.getCurrentItem()].getReadView();
    }

    static String translation(ClickReadActivity a) {
        TextView t = a.findViewById(R.id.translate_view);
        // An invisible translation view counts as no text, so a finished segment reads as empty
        // even if the text is still set.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    private ClickReadActivity open(Intent intent) throws Exception {
        ActivityController<ClickReadActivity> c = start(intent);
        // Registered so that tearDown releases the reader.
        opened.add(c);
        return c.get();
    }

    /** Opens a list book's catalogue (not downloaded) and taps the entry in the given row. */
    private ClickReadActivity openFromCatalogue(String bookId, int row) throws Exception {
        return openFromCatalogue(ContentSite.listItem(bookId), row);
    }

    private ClickReadActivity openFromCatalogue(BookList.Item book, int row) throws Exception {
        ContentSite.start();
        BookCatalogActivity catalogue = BookCatalogActivityTest.open(book);
        // The next started activity is the reader intent that tapping this catalogue row produced.
        catalogue.mBookCatalogView.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.section).performClick();
        return open(shadowOf(catalogue).getNextStartedActivity());
    }

    @Test
    public void tapOnSentencePlaysItsSegment() throws Exception {
        ClickReadActivity a = open(demoIntent());
        // The demo book has 12 pages: the first is shown as 1/12, with one thumbnail per page.
        assertEquals("1/12", ((TextView) a.findViewById(R.id.page_number_view)).getText().toString());
        assertEquals(12, a.mThumbnailListView.getAdapter().getItemCount());
        // onPhotoTap takes fractions of the image; (0.5, 0.3) lies in the first sentence area of
        // page one.
        a.onPhotoTap(page(a), 0.5f, 0.3f);
        assertEquals("你好！我是汤姆。", translation(a));
        // the text goes when the segment has played to its end
        runUntil(() -> translation(a).isEmpty());
    }

    /** A finger's tap on the page at (x, y) of its image, through the window as the screen delivers it. */
    static void touch(ClickReadActivity a, float x, float y) {
        // getDisplayRect is where the image is drawn inside the view, and adding the view's window
        // position gives window pixels. With the view at (0, 100) and an image 1080 wide and 1500
        // high from top 200, (0.5, 0.3) becomes (540, 750).
        RectF image = page(a).getDisplayRect();
        int[] at = new int[2];
        page(a).getLocationInWindow(at);
        float wx = at[0] + image.left + x * image.width(), wy = at[1] + image.top + y * image.height();
        long time = SystemClock.uptimeMillis();
        // Down and up come 50 ms apart with no move between them, so the gesture handling sees one
        // tap; sending them through the decor view follows the route of a real touch.
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, wx, wy, 0));
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, wx, wy, 0));
    }

    @Test
    public void tapOutsideSentenceAreasTogglesThumbnails() throws Exception {
        ClickReadActivity a = open(demoIntent());
        // a tap counts once no second tap can follow: runUntil runs the looper on to it
        touch(a, 0.5f, 0.5f);
        runUntil(() -> a.mThumbnailListView.getVisibility() == View.INVISIBLE);
        // Ten further steps let pending tap handling and the click debouncing settle before the
        // next touch.
        for (int i = 0; i < 10; i++) {
            Idle.step();
        }
        // the hidden strip takes no taps: each sentence, down to the bottom of the second, plays
        touch(a, 0.5f, 0.3f);
        runUntil(() -> translation(a).equals("你好！我是汤姆。"));
        // (0.5, 0.8) lies near the bottom of the second sentence, where the visible strip would
        // otherwise take the tap.
        touch(a, 0.5f, 0.8f);
        runUntil(() -> translation(a).equals("你好，汤姆！我是艾米。"));
        touch(a, 0.5f, 0.5f);
        runUntil(() -> a.mThumbnailListView.getVisibility() == View.VISIBLE);
    }

    @Test
    public void audioMissingLocallyIsDownloadedBeforePlaying() throws Exception {
        ClickReadActivity a = openFromCatalogue("eng1a_pep", 2);
        // The catalogue book has no local audio, yet once start() has seen loading end, the book
        // cache holds p01.mp3 under the MD5 of its URL.
        assertNull(BookHelper.getInstance().getBookAudio(a, "eng1a_pep", "p01.mp3", false));
        assertTrue(BookHelper.getInstance().getFileFromBookCache(a, MD5.getMD5("http://books.example/books/eng/p01.mp3")).length() > 0);
        a.onPhotoTap(page(a), 0.5f, 0.3f);
        assertEquals("你好！我是汤姆。", translation(a));
    }

    @Test
    public void continuousReadGoesOnAcrossSentencesAndPagesUntilStopped() throws Exception {
        ClickReadActivity a = open(demoIntent());
        // Continuous reading starts at once with the page's first sentence.
        a.findViewById(R.id.continue_read).performClick();
        assertEquals("你好！我是汤姆。", translation(a));
        runUntil(() -> translation(a).equals("你好，汤姆！我是艾米。"));
        runUntil(() -> translation(a).equals("早上好，怀特老师。"));
        // The third sentence is on page two, so the pager has turned on its own.
        assertEquals("2/12", ((TextView) a.findViewById(R.id.page_number_view)).getText().toString());
        a.findViewById(R.id.stop_read).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.stop_read).getVisibility());
        assertEquals("", translation(a));
        // Ten more steps show that nothing resumes after stopping: the pager stays at index 1 and
        // no translation comes back.
        for (int i = 0; i < 10; i++) {
            Idle.step();
        }
        assertEquals(1, a.mViewPage.getCurrentItem());
        assertEquals("", translation(a));
    }

    @Test
    public void repeatReadLoopsBetweenTheChosenSentencesAndPauses() throws Exception {
        ClickReadActivity a = open(demoIntent());
        a.findViewById(R.id.repeat_read).performClick();
        TextView step = a.findViewById(R.id.repeat_select_info);
        assertEquals("第1步：请点击选择复读起始区域", step.getText().toString());
        // the end is chosen before the start: the two are swapped
        a.onPhotoTap(page(a), 0.5f, 0.7f);
        assertEquals("第2步：请点击选择复读终点区域", step.getText().toString());
        // Choosing the start after the end still gives a range from the first sentence to the
        // second, and playback begins at the first.
        a.onPhotoTap(page(a), 0.5f, 0.3f);
        runUntil(() -> translation(a).equals("你好！我是汤姆。"));

        ImageView pause = a.findViewById(R.id.play_pause);
        // The pause click waits until the track reports playing, so it cannot act before playback
        // has begun.
        runUntil(() -> a.mAudioHelper.getAudioTrackState() == AudioTrack.PLAYSTATE_PLAYING);
        pause.performClick();
        // The check reads the resource the icon's drawable was created from; it becomes
        // vector_play once paused.
        runUntil(() -> shadowOf(pause.getDrawable()).getCreatedFromResId() == R.mipmap.vector_play);
        // One step lets the last position update land before mPlayTime is sampled; five more steps
        // must leave it unchanged.
        Idle.step();
        int at = a.mPlayTime;
        for (int i = 0; i < 5; i++) {
            Idle.step();
        }
        assertEquals(at, a.mPlayTime);
        pause.performClick();
        // A second click resumes, which shows as the play time moving on.
        runUntil(() -> a.mPlayTime != at);
        assertEquals(R.mipmap.vector_pause, shadowOf(pause.getDrawable()).getCreatedFromResId());

        // after the end sentence, reading starts again at the start sentence
        runUntil(() -> translation(a).equals("你好，汤姆！我是艾米。"));
        // track_id 0 is the start sentence, so the loop has come back to it.
        runUntil(() -> a.mPlayTrackInfo.track_id == 0);
    }

    @Test
    public void singleSentenceLoopPlaysTheSentenceAgain() throws Exception {
        ClickReadActivity a = open(demoIntent());
        a.findViewById(R.id.single_repeat).performClick();
        assertEquals("单句循环模式已开启", ShadowToast.getTextOfLatestToast());
        a.onPhotoTap(page(a), 0.5f, 0.3f);
        // Reaching 2630 ms and then dropping below it shows that playback passed that point and
        // began the sentence again instead of stopping.
        runUntil(() -> a.mPlayTime >= 2630);
        runUntil(() -> a.mPlayTime < 2630);
        assertEquals("你好！我是汤姆。", translation(a));
        a.findViewById(R.id.single_repeat).performClick();
        assertEquals("单句循环模式已关闭", ShadowToast.getTextOfLatestToast());
        // Turning the loop off also ends the sentence and clears the translation.
        assertEquals("", translation(a));
    }

    @Test
    public void catalogueDrawerTurnsToTheEntryPage() throws Exception {
        ClickReadActivity a = open(demoIntent());
        a.findViewById(R.id.catalog).performClick();
        // The drawer opens asynchronously.
        Idle.until(() -> a.mCataLogList.getVisibility() == View.VISIBLE);
        // rows: close header, Unit 1, Lesson 1-4, Unit 2, Lesson 5
        RecyclerView.ViewHolder lesson5 = a.mCataLogList.findViewHolderForAdapterPosition(7);
        assertEquals("Lesson 5", ((TextView) lesson5.itemView.findViewById(R.id.audio_name)).getText().toString());
        lesson5.itemView.performClick();
        // Choosing Lesson 5 closes the drawer and turns to page index 4, which shows as 5/12.
        Idle.until(() -> a.mCataLogView.getVisibility() == View.GONE);
        assertEquals(4, a.mViewPage.getCurrentItem());
        assertEquals("5/12", ((TextView) a.findViewById(R.id.page_number_view)).getText().toString());
    }

    /** Taps the thumbnail of page index 10 in an unpaid book opened from its catalogue. */
    private ClickReadActivity unpaidAtPageTen() throws Exception {
        ClickReadActivity a = openFromCatalogue("eng1a_pep", 2);
        // No payment dialog has shown before the jump to page index 10.
        assertNull(ShadowDialog.getLatestDialog());
        // Scrolling first gets position 10 bound to a holder, and one step lays it out before it
        // is looked up.
        a.mThumbnailListView.scrollToPosition(10);
        Idle.step();
        a.mThumbnailListView.findViewHolderForAdapterPosition(10).itemView.performClick();
        Idle.step();
        // The pager has moved to index 10, the first page that asks for payment.
        assertEquals(10, a.mViewPage.getCurrentItem());
        return a;
    }

    @Test
    public void unpaidBookAsksForPaymentFromPageTenAndPaymentFails() throws Exception {
        ClickReadActivity a = unpaidAtPageTen();
        AlertDialog pay = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(pay.isShowing());
        pay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.step();
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        a.onPhotoTap(page(a), 0.5f, 0.3f);
        // With the payment failed, tapping a sentence plays nothing and shows no translation.
        assertEquals("", translation(a));
    }

    @Test
    public void cancelledPaymentReturnsToAFreePage() throws Exception {
        ClickReadActivity a = unpaidAtPageTen();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Idle.step();
        // Cancelling moves the pager back below index 10.
        assertTrue(a.mViewPage.getCurrentItem() < 10);
    }

    @Test
    public void trialCheckFreesFirstTenPagesBoughtBooksAndBooksWithoutItem() throws Exception {
        ClickReadActivity unpaid = openFromCatalogue("eng1a_pep", 2);
        // For an unbought book, checkCharge is true at index 9 and false from index 10, so the
        // first ten pages are free.
        assertTrue(unpaid.checkCharge(9));
        assertFalse(unpaid.checkCharge(10));
        // A row in myBooks marks the book as bought, so a fresh reader passes index 10; the demo
        // book, which has no list item, passes as well.
        unpaid.getContentResolver().insert(LtUri.myBooksUri,
                BookMainActivity.getContentValuesByBookItem(ContentSite.listItem("eng1a_pep")));
        assertTrue(openFromCatalogue("eng1a_pep", 2).checkCharge(10));
        assertTrue(open(demoIntent()).checkCharge(10));
    }

    /**
     * Sets only the area bounds of a track; every other field keeps its default.
     */
    private static BookJson.TrackInfo area(float left, float top, float right, float bottom) {
        BookJson.TrackInfo t = new BookJson.TrackInfo();
        t.track_left = left;
        t.track_top = top;
        t.track_right = right;
        t.track_bottom = bottom;
        return t;
    }

    @Test
    public void clickRectIncludesLeftAndTopEdgesOnly() {
        BookJson.TrackInfo t = area(0.1f, 0.2f, 0.5f, 0.6f);
        // Left and top count as inside while right and bottom do not, so x must be in [0.1, 0.5)
        // and y in [0.2, 0.6).
        assertTrue(ClickReadActivity.isInClickRect(t, 0.1f, 0.2f));
        assertTrue(ClickReadActivity.isInClickRect(t, 0.49f, 0.59f));
        assertFalse(ClickReadActivity.isInClickRect(t, 0.5f, 0.3f));
        assertFalse(ClickReadActivity.isInClickRect(t, 0.3f, 0.6f));
        assertFalse(ClickReadActivity.isInClickRect(t, 0.09f, 0.3f));
    }

    @Test
    public void emptyOrInvertedClickRectMatchesNothing() {
        // Zero width, zero height or inverted bounds leave no point with left <= p < right, so
        // nothing matches.
        assertFalse(ClickReadActivity.isInClickRect(area(0.3f, 0.2f, 0.3f, 0.6f), 0.3f, 0.3f));
        assertFalse(ClickReadActivity.isInClickRect(area(0.1f, 0.4f, 0.5f, 0.4f), 0.3f, 0.4f));
        assertFalse(ClickReadActivity.isInClickRect(area(0.5f, 0.6f, 0.1f, 0.2f), 0.3f, 0.4f));
    }

    @Test
    public void continuousReadFindsTracksByTheirIdWhateverTheirOrderOnThePage() throws Exception {
        ContentSite.start();
        Application app = RuntimeEnvironment.getApplication();
        // %1$d repeats the track id in the text and the genre, so track 1 reads t1 and g1.
        String track = "{\"track_id\":%d,\"track_left\":0.1,\"track_top\":%s,\"track_right\":0.9,\"track_bottom\":%s,"
                + "\"track_austart\":%s,\"track_auend\":%s,\"track_txt\":\"t%1$d\",\"track_genre\":\"g%1$d\","
                + "\"mp3name\":\"p01.mp3\",\"mp3url\":\"http://books.example/books/eng/p01.mp3\"}";
        String page = "{\"page_name\":\"page01.jpg\",\"page_url\":\"http://books.example/books/eng/bookshow/page01.jpg\",\"track_info\":[%s]}";
        // Track 1 is listed before track 0, although track 0 lies higher on the page.
        String json = "{\"bookpage\":[" + String.format(page, String.format(track, 1, "0.6", "0.85", "3.03", "5.94")
                + "," + String.format(track, 0, "0.15", "0.4", "0.2", "2.63")) + "],\"bookaudio\":{\"bookitem\":[]}}";
        String url = "http://books.example/order.json";
        // Writing the JSON into the book cache under the MD5 of its URL is what lets the reader
        // open the book from that URL.
        Tools.saveFile(json, BookHelper.getInstance().getFileFromBookCache(app, MD5.getMD5(url)), "utf-8");
        ClickReadActivity a = open(bookIntent("order", url));
        // the page lists track 1 first, and reading starts at the track with that id
        a.findViewById(R.id.continue_read).performClick();
        // The translation view shows track_genre, so g1 means track 1 is the one playing.
        assertEquals("g1", translation(a));
    }

    private static Intent bookIntent(String bookId, String jsonUrl) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ClickReadActivity.class);
        intent.putExtra(app.getString(R.string.click_read_book_Id), bookId);
        intent.putExtra(app.getString(R.string.click_read_book_Url), jsonUrl);
        return intent;
    }

    /** A book json of two pages: the first with one sentence read from mp3url, the second without any. */
    private static String twoPages(String mp3url) {
        // %1$d repeats the page number in the image URL, so page 1 uses page01.jpg in both places.
        String page = "{\"page_name\":\"page0%d.jpg\",\"page_url\":\"http://books.example/books/eng/bookshow/page0%1$d.jpg\",\"track_info\":[%s]}";
        String track = "{\"track_id\":0,\"track_left\":0.1,\"track_top\":0.15,\"track_right\":0.9,\"track_bottom\":0.4,"
                + "\"track_austart\":0.2,\"track_auend\":2.63,\"track_txt\":\"t0\",\"track_genre\":\"g0\",\"mp3name\":\"p01.mp3\",\"mp3url\":\"" + mp3url + "\"}";
        // Page two gets an empty track list, so turning to it needs no audio.
        return "{\"bookpage\":[" + String.format(page, 1, track) + "," + String.format(page, 2, "") + "],\"bookaudio\":{\"bookitem\":[]}}";
    }

    /** An HTTP reply with the whole body's length but only its first sent bytes, as a dropped connection leaves it. */
    private static byte[] reply(String status, byte[] body, int sent) {
        // Content-Length always gives the full body, so when fewer bytes are sent the client is
        // left short when the server closes. With a 1000-byte body and sent at 500, the head
        // claims 1000 and only 500 follow.
        byte[] head = ("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1);
        // copyOf pads the head with zeros to the final length, and the sent part of the body is
        // then copied over them.
        byte[] reply = Arrays.copyOf(head, head.length + sent);
        System.arraycopy(body, 0, reply, head.length, sent);
        return reply;
    }

    /**
     * A server on this machine (which the proxy setting leaves direct) that answers its requests
     * with the given replies in turn, counting them in served; returns its address.
     */
    private static String server(AtomicInteger served, byte[]... replies) throws IOException {
        // Port 0 picks a free port; the socket is bound to loopback only, with a backlog of 50.
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // try-with-resources closes the listening socket once every reply has gone, so later
            // requests are refused.
            try (ServerSocket s = socket) {
                for (byte[] reply : replies) {
                    try (Socket c = s.accept()) {
                        BufferedReader request = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
                        // Reads the request head up to its blank line and ignores it; the reply
                        // never depends on the request.
                        for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
                            // the request's head
                        }
                        c.getOutputStream().write(reply);
                        // Counted only after the reply is written, so served tells the test that a
                        // reply has gone out.
                        served.incrementAndGet();
                    }
                }
            } catch (IOException e) {
                // the test has ended
            }
        });
        // A daemon thread cannot keep the JVM alive if a test ends before all replies are used.
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    @Test
    public void audioCutOffMidDownloadIsNotKeptAndIsFetchedAgainOnReturnToItsPage() throws Exception {
        ContentSite.start();
        byte[] mp3 = Files.readAllBytes(demoAudio("p01.mp3").toPath());
        AtomicInteger served = new AtomicInteger();
        // the first download breaks off halfway, the second comes whole
        String mp3url = server(served, reply("200 OK", mp3, mp3.length / 2), reply("200 OK", mp3, mp3.length)) + "/p01.mp3";
        String jsonUrl = "http://books.example/cut.json";
        Tools.saveFile(twoPages(mp3url), BookHelper.getInstance().getFileFromBookCache(RuntimeEnvironment.getApplication(), MD5.getMD5(jsonUrl)), "utf-8");
        ClickReadActivity a = open(bookIntent("cut", jsonUrl));
        // After the cut reply the page has finished loading, and the partial file must not remain
        // in the cache.
        Idle.until(() -> served.get() == 1 && a.mLoadingView.getVisibility() == View.GONE);
        File audio = BookHelper.getInstance().getFileFromBookCache(a, MD5.getMD5(mp3url));
        assertFalse(audio.exists());
        // the user turns to the next page and back
        a.mThumbnailListView.findViewHolderForAdapterPosition(1).itemView.performClick();
        Idle.step();
        a.mThumbnailListView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Idle.until(() -> served.get() == 2 && a.mLoadingView.getVisibility() == View.GONE);
        // The cached file now has exactly the length of the whole mp3.
        assertEquals(mp3.length, audio.length());
        a.onPhotoTap(page(a), 0.5f, 0.3f);
        assertEquals("g0", translation(a));
    }

    @Test
    public void bookJsonThatFailsToLoadClosesTheReaderAndLoadsOnTheNextOpen() throws Exception {
        ContentSite.start();
        byte[] json = twoPages("http://books.example/books/eng/p01.mp3").getBytes(StandardCharsets.UTF_8);
        AtomicInteger served = new AtomicInteger();
        // The first request gets a 500 with an empty body, the second the whole JSON.
        String jsonUrl = server(served, reply("500 Internal Server Error", new byte[0], 0), reply("200 OK", json, json.length)) + "/book.json";
        ActivityController<ClickReadActivity> failed = Robolectric.buildActivity(ClickReadActivity.class, bookIntent("flaky", jsonUrl)).setup();
        // The failed load must finish the reader and show the network-failure toast.
        Idle.until(() -> failed.get().isFinishing());
        assertEquals("加载失败，请检查网络后重试", ShadowToast.getTextOfLatestToast());
        // Taken down here and not kept in opened, since this reader never showed a page.
        failed.pause().stop().destroy();

        ClickReadActivity a = open(bookIntent("flaky", jsonUrl));
        // The second open gets the JSON and shows its two pages.
        assertEquals("1/2", ((TextView) a.findViewById(R.id.page_number_view)).getText().toString());
    }

    @Test
    public void bookOfAnotherSubjectHasNoFollowReadTest() throws Exception {
        BookList.Item science = ContentSite.listItem("eng1a_pep");
        // Only the subject name differs from the other catalogue tests.
        science.itemname = "科学";
        ClickReadActivity a = openFromCatalogue(science, 2);
        a.findViewById(R.id.follow_read).performClick();
        Idle.step();
        // Follow read is refused: the mode stays ClickRead and the thumbnail strip stays visible.
        assertEquals(ClickReadActivity.EReadMode.ClickRead, a.mReadMode);
        assertEquals(View.VISIBLE, a.mThumbnailListView.getVisibility());
        // closing the reader (tearDown) goes well too
    }
}
