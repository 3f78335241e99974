/*
 * Runs the follow-read page test of the demo book with a fake microphone and recorded media
 * players. For each of the two sentences it waits for the sentence view, holds the record button,
 * and waits for the view to hide. It then checks the result score and that the waiting dots stop.
 * It also checks that each take left a PCM file and a matching WAV, and that the local-record
 * button of the first detail row starts a player.
 */
package com.lt.box.book.ui;

import android.Manifest;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lt.box.Idle;
import com.lt.box.R;
import com.lt.box.book.BookHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClickReadTestWindowTest {

    private ActivityController<ClickReadActivity> controller;

    @After
    public void tearDown() {
        // The fake microphone source is static in ShadowAudioRecord, so it is cleared to keep it
        // from reaching later tests.
        ShadowAudioRecord.clearSource();
        ClickReadActivityTest.finish(Collections.singletonList(controller));
    }

    @Test
    public void pageTestScoresEachSentence() throws Exception {
        // Grants RECORD_AUDIO to the test application before the activity starts, so recording is
        // allowed when the record button is held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the microphone hears a steady voice at -20 dB, at about a microphone's pace
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // 3277 is about a tenth of the 16-bit full scale of 32767, and 20·log10(0.1)
                    // gives the -20 dB named above; alternating the sign keeps the signal's mean
                    // at zero.
                    data[offset + i] = (short) (i % 2 == 0 ? 3277 : -3277);
                }
                try {
                    // A 10 ms pause per read keeps the recording thread from filling buffers
                    // faster than real time.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Reporting every requested sample as read means the recorder never sees a short
                // read.
                return size;
            }
        });
        List<MediaPlayer> players = new ArrayList<>();
        // Keeps every MediaPlayer the activity creates, so the last one can be checked after the
        // local-record tap.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = ClickReadActivityTest.start(ClickReadActivityTest.demoIntent());
        ClickReadActivity a = controller.get();
        a.findViewById(R.id.follow_read).performClick();
        a.findViewById(R.id.follow_read_start_btn_test).performClick();
        View sentence = a.findViewById(R.id.click_read_test_test);
        View record = a.findViewById(R.id.follow_read_btn_record);
        // Runs twice because the demo page has two sentences, as the two takes checked below
        // confirm.
        for (int s = 0; s < 2; s++) {
            // the book reads the sentence, then the record button is held for over two seconds
            Idle.until(() -> sentence.getVisibility() == View.VISIBLE);
            record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            // 45 idle steps while the button is held down; the comment above puts this at over two
            // seconds.
            for (int i = 0; i < 45; i++) {
                Idle.step();
            }
            record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
            // The sentence view hiding marks the end of this sentence's take before the next loop
            // turn.
            Idle.until(() -> sentence.getVisibility() != View.VISIBLE);
        }
        View result = a.findViewById(R.id.click_read_test_result);
        Idle.until(() -> result.getVisibility() == View.VISIBLE);
        assertEquals("100", ((TextView) result.findViewById(R.id.follow_read_score)).getText().toString());
        // the detail pager starts at the first sentence and shows its score
        assertEquals("100", ((TextView) a.findViewById(R.id.follow_read_detail_current_score)).getText().toString());
        // the dots of 正在获取结果 stop once the results are in
        TextView dots = a.findViewById(R.id.click_read_test_prepare).findViewById(R.id.text);
        // The dots text is sampled over 20 steps; a single distinct value shows the animation no
        // longer changes it.
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            Idle.step();
            shown.add(dots.getText().toString());
        }
        assertEquals(1, shown.size());

        // each take's WAV holds the header and the recorded PCM, and 我的录音 plays it
        File[] takes = BookHelper.getInstance().getSafeRecordRootDir(a).listFiles((dir, name) -> name.endsWith(".pcm"));
        assertEquals(2, takes.length);
        for (File pcm : takes) {
            File wav = new File(pcm.getPath().replace(".pcm", ".wav"));
            assertTrue(pcm.length() > 0);
            // A canonical WAV header is 44 bytes, so each WAV must be exactly its PCM plus the
            // header.
            assertEquals(44 + pcm.length(), wav.length());
            // block align: 2 bytes a frame of 16-bit mono
            assertEquals(2, Files.readAllBytes(wav.toPath())[32]);
            // Registers each WAV with ShadowMediaPlayer, with a duration of pcm.length() / 32 ms
            // and no preparation delay, so a player can prepare and play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo((int) (pcm.length() / 32), 0));
        }
        result.findViewById(R.id.follow_read_result_btn_detail).performClick();
        // One step lets the detail RecyclerView lay out its rows before a holder is looked up.
        Idle.step();
        RecyclerView detail = a.findViewById(R.id.follow_read_detail_recyclerView);
        detail.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.single_detail_local_record).performClick();
        Idle.step();
        assertTrue(players.get(players.size() - 1).isPlaying());
    }
}
