/*
 * Exercises AudioHelper in two ways. First it feeds Messages straight into handleMessage to see
 * which listener callback each what code reaches. Then it plays the demo mp3 from
 * ClickReadActivityTest and watches the AudioTrack state follow pause, play and stop. The listener
 * turns every callback into a line in heard, and states() keeps only the state lines. tearDown
 * stops audio so no playback outlives its test.
 */
package com.lt.box.book.audio;

import android.app.Application;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.Message;

import com.lt.box.Idle;
import com.lt.box.book.ui.ClickReadActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioHelper helper = new AudioHelper(app, null);
    private final List<String> heard = new ArrayList<>();
    /**
     * Each callback appends one readable line, so a test can compare the whole ordered list at
     * once.
     */
    private final AudioHelper.AudioPlaylistener listener = new AudioHelper.AudioPlaylistener() {
        @Override public void playError(String message) { heard.add("error " + message); }
        @Override public void playStateChange(int state) { heard.add("state " + state); }
        @Override public void playUpdate(int currentTime, int totalTime) { heard.add("update " + currentTime + " " + totalTime); }
        @Override public void bufferUpdate(int percent) { heard.add("buffer " + percent); }
        @Override public void playComplete() { heard.add("complete"); }
        @Override public void focusChange(boolean lossFocus) { heard.add("focus " + lossFocus); }
    };

    @After
    public void tearDown() {
        helper.stopAudio();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (String s : heard) {
            if (s.startsWith("state")) {
                states.add(s);
            }
        }
        return states;
    }

    @Test
    public void messagesReachTheListenerByKind() {
        helper.setAudioPlayListener(listener);
        // what 0 carries the error text in obj, 1 a state in arg1, 2 current and total times in
        // arg1 and arg2, 3 a buffer percent in arg1, and 4 completion.
        helper.handleMessage(Message.obtain(null, 0, "no file"));
        helper.handleMessage(Message.obtain(null, 1, 3, 0));
        helper.handleMessage(Message.obtain(null, 2, 1200, 5000));
        helper.handleMessage(Message.obtain(null, 3, 40, 0));
        helper.handleMessage(Message.obtain(null, 4));
        assertEquals(Arrays.asList("error no file", "state 3", "update 1200 5000", "buffer 40", "complete"), heard);
    }

    @Test
    public void messagesWithoutListenerAreDropped() {
        // With no listener set, the message is refused and nothing is recorded.
        assertFalse(helper.handleMessage(Message.obtain(null, 1, 3, 0)));
        assertEquals(0, heard.size());
    }

    @Test
    public void pauseAndPlayReportTheTrackState() throws Exception {
        File mp3 = ClickReadActivityTest.demoAudio("p01.mp3");
        helper.setAudioPlayListener(listener);
        helper.parseAudio(mp3, 0, false, 1);
        // the main looper runs only once the playback is stopped
        for (int i = 0; i < 2000 && helper.getAudioTrackState() != AudioTrack.PLAYSTATE_PLAYING; i++) {
            // Polls for up to 2000 × 5 ms = 10 s for the track to reach PLAYING.
            Thread.sleep(5);
        }
        helper.pause();
        // pause() and play() change the track state at once, so it can be read on the next line.
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, helper.getAudioTrackState());
        helper.play();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, helper.getAudioTrackState());
        helper.stopAudio();
        // State messages wait on the main looper until it idles, so only the pause and then the
        // play arrive, carrying the AudioTrack values PAUSED (2) and PLAYING (3).
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("state 2", "state 3"), states());
    }

    @Test
    public void playbackEndsWithCompletionAtTheFileEndOrWithAnErrorWhenTheFileWontOpen() throws Exception {
        helper.setAudioPlayListener(listener);
        File missing = new File(app.getCacheDir(), "missing.mp3");
        helper.parseAudio(missing, 0, false, 1);
        // A file that will not open ends in an error naming its absolute path, and isPlaying drops
        // to false.
        ClickReadActivityTest.runUntil(() -> heard.contains("error Couldn't open file : " + missing.getAbsolutePath()) && !helper.isPlaying);
        // the last sentence of p01 runs from 3.03 s to the end of the file
        helper.parseAudio(ClickReadActivityTest.demoAudio("p01.mp3"), 3030, false, 1);
        ClickReadActivityTest.runUntil(() -> heard.contains("complete") && !helper.isPlaying);
        for (int i = 0; i < 5; i++) {
            // The extra steps let any late message arrive. Completion must still be the last thing
            // heard.
            Idle.step();
        }
        assertEquals("complete", heard.get(heard.size() - 1));
    }

    @Test
    public void pauseAndPlayDoNothingWithoutAPlayingTrack() throws Exception {
        helper.setAudioPlayListener(listener);
        helper.pause();
        helper.play();
        Idle.step();
        // With no track, pause and play do nothing: the state stays STOPPED and no callback fires.
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, helper.getAudioTrackState());
        assertEquals(0, heard.size());
    }
}
