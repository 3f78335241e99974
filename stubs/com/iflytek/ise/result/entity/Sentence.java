/*
 * Stand-in for the iFlytek speech evaluation result classes: one sentence and its scored words.
 */
package com.iflytek.ise.result.entity;

import java.util.ArrayList;
import java.util.List;

public class Sentence {

    public List<Word> words = new ArrayList<>();
}
