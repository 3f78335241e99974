/*
 * Stand-in for the iFlytek speech evaluation result classes: the parsed result of a
 * read-sentence take. content is the evaluated text, total_score is 0..5.
 */
package com.iflytek.ise.result;

import com.iflytek.ise.result.entity.Sentence;

import java.util.ArrayList;
import java.util.List;

public class ReadSentenceResult {

    public String content;
    public float total_score;
    public List<Sentence> sentences = new ArrayList<>();
}
