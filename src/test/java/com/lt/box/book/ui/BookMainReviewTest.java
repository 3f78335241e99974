/*
 * Checks that the main screen, once set up, reacts to a com.lt.test broadcast by running its
 * review flow until a "finish" entry is logged under the test tag.
 */
package com.lt.box.book.ui;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookMainReviewTest {

    /** A "com.lt.test" broadcast to the main screen requests and launches the review to its end. */
    @Test
    public void testBroadcastRunsReviewFlowToCompletion() {
        ActivityController<BookMainActivity2> controller = Robolectric.buildActivity(BookMainActivity2.class).setup();
        BookMainActivity2 main = controller.get();
        main.sendBroadcast(new Intent("com.lt.test"));
        // The broadcast is delivered through the main looper, so the looper is idled before the
        // log is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("test").stream().anyMatch(log -> "finish".equals(log.msg)));
        controller.destroy(); // leaves no subscriber on the shared EventBus
    }
}
