/*
 * Robolectric test that follows a banner tap from the main screen into the banner content screen
 * and controls connectivity through the shadow ConnectivityManager. With no active network, the
 * content screen shows its net tip. Once the network is put back, a tap on the content area hides
 * the tip and the image loads. close() destroys the content screen before the main screen.
 */
package com.lt.box;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.lt.box.book.ui.BannerContentActivity;
import com.lt.box.book.ui.BookMainActivity2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A banner tap opens the banner content, which shows an offline tip and retries on a tap. */
@RunWith(RobolectricTestRunner.class)
public class BannerContentTest {

    private ActivityController<BookMainActivity2> main;
    private ActivityController<BannerContentActivity> content;

    @After
    public void close() {
        content.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    @Test
    public void bannerTapOpensContentThatRetriesAfterOfflineTip() throws Exception {
        ContentSite.start();
        Application app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(BookMainActivity2.class, new Intent(app, BookMainActivity2.class)).setup();
        ((ViewPager) main.get().mBanner.getChildAt(0)).getChildAt(0).performClick();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(BannerContentActivity.class.getName(), started.getComponent().getClassName());

        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default active network is kept so it can be restored after the offline check.
        NetworkInfo online = manager.getActiveNetworkInfo();
        ShadowConnectivityManager net = shadowOf(manager);
        // A null active network makes the device look offline while the content screen is being
        // created.
        net.setActiveNetworkInfo(null);
        // Reusing the recorded intent gives the content screen the same extras the banner tap
        // sent.
        content = Robolectric.buildActivity(BannerContentActivity.class, started).setup();
        View tip = content.get().findViewById(R.id.banner_net_check);
        ImageView image = content.get().findViewById(R.id.image_content);
        assertEquals(View.VISIBLE, tip.getVisibility());

        net.setActiveNetworkInfo(online);
        content.get().findViewById(R.id.banner_net_content).performClick();
        assertEquals(View.GONE, tip.getVisibility());
        // The image loads off the main thread, so the looper is stepped until a drawable is set.
        Idle.until(() -> image.getDrawable() != null);
    }
}
