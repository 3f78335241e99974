/*
 * Stand-in for the Play Core in-app review library: the token that lets a review flow launch.
 */
package com.google.android.play.core.review;

public class ReviewInfo {

    ReviewInfo() {
    }
}
