/*
 * Robolectric tests of the main screen, built fresh before each test. They cover the
 * auto-scrolling banner, the all-books list flattened into grade headings and books, the demo book
 * shown on my-books, and the back key. The back key first closes an open grade window and then
 * asks for a second press instead of finishing.
 */
package com.lt.box;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lt.box.book.bean.BookList;
import com.lt.box.book.ui.BookMainActivity2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import me.drakeet.multitype.MultiTypeAdapter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The book main screen's banner, its two tabs and the back key. */
@RunWith(RobolectricTestRunner.class)
public class BookMainTest {

    private ActivityController<BookMainActivity2> main;
    private BookMainActivity2 activity;

    @Before
    public void open() {
        Application app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(BookMainActivity2.class, new Intent(app, BookMainActivity2.class)).setup();
        activity = main.get();
    }

    @After
    public void close() {
        main.pause().stop().destroy();
    }

    @Test
    public void showsBannerAllBooksAndDemoAsMyBook() throws Exception {
        // The banner's first two children are its pager and its title view.
        ViewPager banner = (ViewPager) activity.mBanner.getChildAt(0);
        TextView bannerTitle = (TextView) activity.mBanner.getChildAt(1);
        assertEquals(4, banner.getAdapter().getCount());
        assertEquals("公告  沪教版听力教辅《达标金卷》上线啦！", bannerTitle.getText().toString());
        // Five seconds of looper time are enough for the banner to turn one page, from 0 to 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, banner.getCurrentItem());

        RecyclerView all = activity.findViewById(R.id.rv);
        List<?> items = ((MultiTypeAdapter) all.getAdapter()).getItems();
        // 12 grade headings plus 25 books; headings are plain strings, and books are BookList.Item
        // objects.
        assertEquals(12 + 25, items.size());
        assertEquals("一年级上", items.get(0));
        assertEquals("eng1a_pep", ((BookList.Item) items.get(1)).bookid);
        // The last heading sits third from the end, so the last grade has two books.
        assertEquals("六年级下", items.get(items.size() - 3));

        RecyclerView mine = activity.findViewById(R.id.book_main_cover_list);
        // My-books loads asynchronously; with no download yet it holds only the demo book.
        Idle.until(() -> mine.getAdapter().getItemCount() == 1 && mine.findViewHolderForAdapterPosition(0) != null);
        TextView title = mine.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.book_title);
        assertEquals("样例书", title.getText().toString());
    }

    @Test
    public void backClosesOpenGradeWindowBeforeAnyExitPrompt() throws Exception {
        // Opens the grade window over the main screen.
        activity.mBtnOnlineClick.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.book_main_grade_content).getVisibility());
        Thread.sleep(550); // the window ignores a close within 500 ms (real time) of opening
        // The first back closes the window with no toast; the second back gets the exit prompt,
        // yet the activity keeps running.
        activity.onBackPressed();
        assertNull(ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
