/*
 * Stand-in for the iFlytek speech evaluation result classes: one word and its score (0..5).
 */
package com.iflytek.ise.result.entity;

public class Word {

    public String content;
    public float total_score;
}
