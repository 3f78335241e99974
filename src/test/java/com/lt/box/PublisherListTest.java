/*
 * Launches PublisherListActivity with two publisher ids and a stored grade name, then waits until
 * position 2 is bound: the two publishers come first and the footer is the third row. Both tests
 * check the same exit, through assertOpensCoversOf: the chosen name is stored under MD5 of
 * "publisher_name", BookCoverListActivity is started, RESULT_OK is set and the screen finishes.
 * The preference file preference_data carries state both ways, supplying the grade for the toolbar
 * title and receiving the publisher choice.
 */
package com.lt.box;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lt.box.book.ui.BookCoverListActivity;
import com.lt.box.book.ui.PublisherListActivity;
import com.lt.box.comm.utils.MD5;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The chosen grade's publishers, or all publishers, lead to the book covers. */
@RunWith(RobolectricTestRunner.class)
public class PublisherListTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<PublisherListActivity> screen;
    private RecyclerView list;

    @Before
    public void open() throws Exception {
        // what the grade picker leaves for 一年级上册
        app.getSharedPreferences("preference_data", 0).edit().putString(MD5.getMD5("grade_name"), "一年级上册").commit();
        Intent intent = new Intent(app, PublisherListActivity.class).putExtra("publisher_list", new String[]{"pep", "fltrp"});
        screen = Robolectric.buildActivity(PublisherListActivity.class, intent).setup();
        list = screen.get().findViewById(R.id.bookList_main);
        // Position 2 exists only once both publisher rows and the footer are bound.
        Idle.until(() -> list.findViewHolderForAdapterPosition(2) != null);
    }

    @After
    public void close() {
        screen.pause().stop().destroy();
    }

    @Test
    public void tapPublisherOpensItsBooks() {
        TextView toolbarTitle = screen.get().findViewById(R.id.toolbar_title);
        assertEquals("一年级上册 选择出版社", toolbarTitle.getText().toString());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("人民教育出版社", ((TextView) first.findViewById(R.id.book_info_title)).getText().toString());

        // The publisher row is reached through touch events on the RecyclerView rather than
        // performClick, so whatever handles the list's touch stream is what runs.
        tap(first);
        assertOpensCoversOf("人民教育出版社");
    }

    @Test
    public void footerChoosesAllPublishers() {
        // The footer row, unlike the publisher row, answers a plain performClick on its item view.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertOpensCoversOf("全部出版社");
    }

    private void tap(View row) {
        // getLeft and getTop are relative to the RecyclerView, which is also the frame
        // dispatchTouchEvent uses for its coordinates, so x and y land on the row's centre.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN then UP at the same point, 50 ms apart, with no move in between, reads as a single
        // tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void assertOpensCoversOf(String publisher) {
        PublisherListActivity activity = screen.get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookCoverListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(publisher, app.getSharedPreferences("preference_data", 0).getString(MD5.getMD5("publisher_name"), null));
        // The screen also hands RESULT_OK back to whoever started it, and closes itself.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
