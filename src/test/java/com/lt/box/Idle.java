/*
 * Polls a condition up to 300 times; each step sleeps 50 ms of real time and then advances the
 * paused main looper by 50 ms, so the wait lasts about 15 s before it fails. The condition is
 * checked once more after the loop, so a success on the last step still passes.
 */
package com.lt.box;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the main looper, with its clock, while background work (AsyncTasks, downloads, Glide)
 * goes on in real time.
 */
public class Idle {

    public static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            step();
        }
        if (!done.call()) {
            throw new AssertionError("timed out");
        }
    }

    public static void step() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
