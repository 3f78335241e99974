/*
 * Launches the app through its launcher intent, renders each screen into a bitmap and writes PNGs
 * under target/screenshots. NATIVE graphics mode makes drawing produce real pixels. show() builds
 * whichever activity an intent names, lets worker threads and the main looper run for about two
 * seconds, draws the decor view, and returns the activity. start() then clicks the enter button
 * and follows the intent that click started.
 */
package com.lt.box;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (mvn test -Dtest=StartApp): boots the app from its manifest in Robolectric,
 * starts the launcher activity with the content-server stand-in running, and saves a screenshot
 * of it and of the screen the guide's enter button leads to, in target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ContentSite.start();
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry, so the first screen is
        // whatever the manifest declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = show(launch, "1-launch.png");
        launcher.findViewById(R.id.main_btn_enter).performClick();
        // The click only records the intent in Robolectric, so it has to be built and shown
        // explicitly.
        show(shadowOf(launcher).getNextStartedActivity(), "2-book-main.png");
    }

    private static Activity show(Intent intent, String png) throws Exception {
        // Resolving the class from the component name lets show() accept any activity intent, not
        // a fixed type.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Each of the 20 rounds gives worker threads 100 ms of wall time and advances the main
        // looper by 100 ms of simulated time, about 2 s each in total.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View decor = activity.getWindow().getDecorView();
        // The decor has been laid out by setup(). createBitmap needs a non-zero width and height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // a first frame starts the images' cross-fades, which have ended by the second
        decor.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshots", png);
        // mkdirs creates target/screenshots on the first run. Its result is ignored because the
        // folder may already exist.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return activity;
    }
}
