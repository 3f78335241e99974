/*
 * Robolectric tests of the launcher activity, started by the package's launch intent. On a first
 * run it unpacks the demo book into the cache directory and shows a three-page guide whose enter
 * button appears only on the last page. Once the isFirstRun flag in the share preferences is
 * false, it starts the main screen and finishes during create.
 */
package com.lt.box;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.lt.box.book.ui.BookMainActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The launcher unpacks the demo book, shows the guide once, then goes straight on. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

    @Test
    public void firstRunShowsGuideWithEnterOnLastPage() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity main = c.get();
        // Unpacking runs in the background, so the test waits for the demo book's book.json to
        // appear.
        Idle.until(() -> new File(app.getCacheDir(), "demo_book/tape1a_0/book.json").exists());
        ViewPager guide = main.findViewById(R.id.main_lead_pages);
        View enter = main.findViewById(R.id.main_btn_enter);
        assertEquals(3, guide.getAdapter().getCount());
        assertEquals(View.INVISIBLE, enter.getVisibility());

        // Jumping to the last page without animation makes the enter button visible.
        guide.setCurrentItem(2, false);
        assertEquals(View.VISIBLE, enter.getVisibility());
        enter.performClick();
        Idle.step(); // lets Butter Knife's click debouncing end within this test
        assertEquals(BookMainActivity2.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        c.pause().stop().destroy();
    }

    @Test
    public void laterRunGoesStraightToBookMain() {
        // commit() writes the flag before the activity reads it in create.
        app.getSharedPreferences("share", 0).edit().putBoolean("isFirstRun", false).commit();
        // create() alone is enough, because the activity starts the main screen and finishes
        // during create.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).create().get();
        assertEquals(BookMainActivity2.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
