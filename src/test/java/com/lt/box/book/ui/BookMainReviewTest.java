package com.lt.box.book.ui;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookMainReviewTest {

    /** Job 22: a "com.lt.test" broadcast to the main screen requests and launches the review to its end. */
    @Test
    public void testBroadcastRunsReviewFlowToCompletion() {
        BookMainActivity2 main = Robolectric.buildActivity(BookMainActivity2.class).setup().get();
        main.sendBroadcast(new Intent("com.lt.test"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("test").stream().anyMatch(log -> "finish".equals(log.msg)));
    }
}
