/*
 * Stand-in for the Play Core in-app review library. There is no app store here: a review request
 * always succeeds with a ReviewInfo, and launching the flow completes without showing anything.
 */
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {

    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        // This request always succeeds here, while the Play library's request can fail, for
        // example on a device without the Play Store.
        return new Task<>(true, new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return new Task<>(true, null);
    }
}
