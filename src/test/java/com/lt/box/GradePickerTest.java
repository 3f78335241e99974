/*
 * Robolectric tests of the grade window opened by the online-click button on the main screen.
 * Online, it lists six grade rows and enables confirm once a term is picked. Confirm saves the
 * term name and path to shared preferences under MD5 keys and starts the publisher list with that
 * term's publisher codes. Offline, it shows its net tip in place of the list.
 */
package com.lt.box;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lt.box.book.ui.BookMainActivity2;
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

/** The grade picker opened by the online-click button. */
@RunWith(RobolectricTestRunner.class)
public class GradePickerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<BookMainActivity2> main;

    @Before
    public void open() {
        main = Robolectric.buildActivity(BookMainActivity2.class, new Intent(app, BookMainActivity2.class)).setup();
    }

    @After
    public void close() {
        main.pause().stop().destroy();
    }

    @Test
    public void pickGradeAndConfirmOpensItsPublishers() throws Exception {
        BookMainActivity2 activity = main.get();
        activity.mBtnOnlineClick.performClick();
        // The device is online by default, so the net tip stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.book_grade_net_check).getVisibility());
        RecyclerView grades = activity.findViewById(R.id.book_gradeList_recyclerview);
        // Rows bind after the grade data loads, so the looper is stepped until row 0 exists.
        Idle.until(() -> grades.findViewHolderForAdapterPosition(0) != null);
        assertEquals(6, grades.getAdapter().getItemCount());
        TextView firstTerm = grades.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_name_1);
        assertEquals("一年级上册", firstTerm.getText().toString());
        View confirm = activity.findViewById(R.id.book_gradeList_confirmBtn);
        // Confirm stays disabled until a term is picked.
        assertFalse(confirm.isEnabled());

        firstTerm.performClick();
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PublisherListActivity.class.getName(), next.getComponent().getClassName());
        // The extra carries the picked term's publisher codes.
        assertArrayEquals(new String[]{"pep", "fltrp"}, next.getStringArrayExtra("publisher_list"));
        // Keys are the MD5 of the plain names, matching how the app stores them.
        SharedPreferences data = app.getSharedPreferences("preference_data", 0);
        assertEquals("一年级上册", data.getString(MD5.getMD5("grade_name"), null));
        assertEquals("1a", data.getString(MD5.getMD5("book_path"), null));
    }

    @Test
    public void offlineShowsNetTipInsteadOfGrades() {
        // Clearing the active network before the tap makes the window take its offline branch.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.get().mBtnOnlineClick.performClick();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.book_grade_net_check).getVisibility());
        assertEquals(View.GONE, main.get().findViewById(R.id.book_grade_list).getVisibility());
    }
}
