/*
 * Stand-in for the iFlytek speech cloud SDK: the read-aloud evaluator, scored locally from the
 * loudness of the audio written to it. startEvaluating begins a take and calls onBeginOfSpeech
 * at once; writeAudio collects 16-bit little-endian mono PCM; stopEvaluating posts, on the main
 * thread, onEndOfSpeech and then one final onResult(result, true). cancel drops the take and any
 * callback still pending.
 *
 * Scores run 0..5: the RMS level of the audio in dB below full scale, mapped linearly from
 * -60 dB (0) to -20 dB (5) and clamped, so silence scores 0 and loud steady audio 5. The total
 * score uses all the audio; the audio is cut into as many equal parts as the text has words and
 * each word gets the score of its part.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SpeechEvaluator {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> parameters = new HashMap<>();
    private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    private String text;
    private EvaluatorListener listener;
    private boolean evaluating;

    /** initListener is not used (the app passes null). */
    public static SpeechEvaluator createEvaluator(Context context, Object initListener) {
        return new SpeechEvaluator();
    }

    /** Kept only; the local scoring does not depend on the parameters. */
    public synchronized void setParameter(String key, String value) {
        parameters.put(key, value);
    }

    public void startEvaluating(String text, String params, EvaluatorListener listener) {
        synchronized (this) {
            this.text = text == null ? "" : text;
            this.listener = listener;
            audio.reset();
            evaluating = true;
        }
        // onBeginOfSpeech fires as soon as the take starts. onVolumeChanged and onEvent are never
        // called here, while the SDK reports the volume while a take runs.
        listener.onBeginOfSpeech();
    }

    /**
     * Audio arrives only through this method. The SDK records from the microphone itself unless
     * its audio source parameter is -1, but here a take with nothing written has no samples and
     * scores 0.
     */
    public synchronized void writeAudio(byte[] data, int offset, int length) {
        if (evaluating) {
            audio.write(data, offset, length);
        }
    }

    public void stopEvaluating() {
        final String takeText;
        final byte[] pcm;
        final EvaluatorListener takeListener;
        synchronized (this) {
            if (!evaluating) {
                return;
            }
            evaluating = false;
            takeText = text;
            pcm = audio.toByteArray();
            takeListener = listener;
            audio.reset();
        }
        final EvaluatorResult result = new EvaluatorResult(buildResult(takeText, pcm));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                takeListener.onEndOfSpeech();
                takeListener.onResult(result, true);
            }
        });
    }

    public synchronized boolean isEvaluating() {
        return evaluating;
    }

    public synchronized void cancel() {
        evaluating = false;
        audio.reset();
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void destroy() {
        cancel();
    }

    /** The result XML for this text and PCM (16-bit little-endian mono). */
    static String buildResult(String text, byte[] pcm) {
        short[] samples = new short[pcm.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
        }
        List<String> words = splitWords(text);
        // The XML holds only result, sentence and word elements, each with content and
        // total_score, far less than the SDK's result XML; it is the shape the XmlResultParser in
        // this package reads.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<result content=\"").append(escape(text))
                .append("\" total_score=\"").append(format(score(samples, 0, samples.length)))
                .append("\"><sentence>");
        for (int i = 0; i < words.size(); i++) {
            int from = (int) ((long) samples.length * i / words.size());
            int to = (int) ((long) samples.length * (i + 1) / words.size());
            xml.append("<word content=\"").append(escape(words.get(i)))
                    .append("\" total_score=\"").append(format(score(samples, from, to)))
                    .append("\"/>");
        }
        return xml.append("</sentence></result>").toString();
    }

    /** 0..5 from the RMS level of samples[from, to). */
    private static float score(short[] samples, int from, int to) {
        if (to <= from) {
            return 0f;
        }
        double sum = 0;
        for (int i = from; i < to; i++) {
            sum += (double) samples[i] * samples[i];
        }
        double rms = Math.sqrt(sum / (to - from));
        if (rms < 1) {
            return 0f;
        }
        double db = 20 * Math.log10(rms / 32768.0);
        // The score comes from loudness alone, not from pronunciation as in the SDK. An RMS of 328
        // is about -40 dB and scores 2.5, and an RMS of 3277 is about -20 dB and scores 5.
        double score = (db + 60) / 40 * 5;
        return (float) Math.max(0, Math.min(5, score));
    }

    /**
     * Words of the text: whitespace-separated tokens without leading and trailing punctuation;
     * in a token with Chinese characters each of those is a word, and so is each run of other
     * letters and digits.
     */
    private static List<String> splitWords(String text) {
        List<String> words = new ArrayList<>();
        for (String token : text.trim().split("\\s+")) {
            String word = token.replaceAll("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}]+$", "");
            if (word.isEmpty()) {
                continue;
            }
            if (!hasHan(word)) {
                words.add(word);
                continue;
            }
            StringBuilder run = new StringBuilder();
            for (int i = 0; i < word.length(); i += Character.charCount(word.codePointAt(i))) {
                int c = word.codePointAt(i);
                if (isHan(c) || !Character.isLetterOrDigit(c)) {
                    if (run.length() > 0) {
                        words.add(run.toString());
                        run.setLength(0);
                    }
                    if (isHan(c)) {
                        words.add(new String(Character.toChars(c)));
                    }
                } else {
                    run.appendCodePoint(c);
                }
            }
            if (run.length() > 0) {
                words.add(run.toString());
            }
        }
        return words;
    }

    private static boolean hasHan(String word) {
        for (int i = 0; i < word.length(); i += Character.charCount(word.codePointAt(i))) {
            if (isHan(word.codePointAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isHan(int codePoint) {
        return Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN;
    }

    private static String format(float score) {
        return String.format(Locale.ROOT, "%.2f", score);
    }

    private static String escape(String value) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                case '\n': out.append("&#10;"); break;
                case '\r': out.append("&#13;"); break;
                case '\t': out.append("&#9;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
