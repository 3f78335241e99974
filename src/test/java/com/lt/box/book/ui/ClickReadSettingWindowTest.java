/*
 * Drives the click-read settings panel of the demo book from start to finish. It plays a sentence
 * at the default speed, opens the panel, flips the two switches, moves the speed bar to 100,
 * waits, and saves. It then checks the "share" preferences, the toast, the panel closing, and the
 * faster playback of the next sentence.
 */
package com.lt.box.book.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.view.View;
import android.widget.SeekBar;

import com.lt.box.Idle;
import com.lt.box.R;
import com.lt.box.book.audio.AudioHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ClickReadSettingWindowTest {

    /**
     * Set by the test and finished in tearDown, so the activity is closed even when an assertion
     * fails.
     */
    private ActivityController<ClickReadActivity> controller;

    @After
    public void tearDown() {
        ClickReadActivityTest.finish(Collections.singletonList(controller));
    }

    @Test
    public void savedSettingsGoToSharePreferencesAndApply() throws Exception {
        controller = ClickReadActivityTest.start(ClickReadActivityTest.demoIntent());
        ClickReadActivity a = controller.get();
        // the default speed plays at normal speed
        assertEquals(1f, speedOfSentence(a), 0.001f);
        a.findViewById(R.id.setting).performClick();
        View panel = a.findViewById(R.id.click_read_setting);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Each click flips a switch; the assertions after saving expect the click field stored as
        // true and the translation as false.
        a.findViewById(R.id.setting_switch_clickfield).performClick();
        a.findViewById(R.id.setting_switch_translation).performClick();
        ((SeekBar) a.findViewById(R.id.setting_seekbar_readspeed)).setProgress(100);
        // the panel does not close within half a second of opening
        for (int i = 0; i < 12; i++) {
            Idle.step();
        }
        a.findViewById(R.id.setting_btn_save).performClick();
        SharedPreferences share = a.getSharedPreferences("share", Context.MODE_PRIVATE);
        assertTrue(share.getBoolean("isShowClickReadField", false));
        assertFalse(share.getBoolean("isShowTranslation", true));
        assertEquals(100, share.getInt("ClickReadSpeed", 0));
        assertEquals("设置保存成功！", ShadowToast.getTextOfLatestToast());
        // The panel hides some time after the save, not at once, so the test polls for GONE
        // instead of asserting right away.
        Idle.until(() -> panel.getVisibility() == View.GONE);
        // the saved speed plays the next sentence faster, still to its end only
        assertEquals(1.5f, speedOfSentence(a), 0.001f);
        // without translation the sentence's own text shows
        assertEquals("Hello! I'm Tom.", ClickReadActivityTest.translation(a));
        // Waits until the translation text is cleared again, which per the comment above happens
        // once the sentence has played to its end.
        ClickReadActivityTest.runUntil(() -> ClickReadActivityTest.translation(a).isEmpty());
    }

    /** Taps the first sentence and reads the speed of the track that plays it. */
    private static float speedOfSentence(ClickReadActivity a) throws Exception {
        // Taps the page at 0.5, 0.3 in its tap coordinates, where the first sentence of the demo
        // page lies, then waits for the AudioHelper to report its track as playing.
        a.onPhotoTap(ClickReadActivityTest.page(a), 0.5f, 0.3f);
        ClickReadActivityTest.runUntil(() -> a.mAudioHelper.getAudioTrackState() == AudioTrack.PLAYSTATE_PLAYING);
        // The speed is only visible on the track's PlaybackParams, so the private mAudioTrack is
        // read by reflection; renaming that field breaks this helper.
        Field track = AudioHelper.class.getDeclaredField("mAudioTrack");
        track.setAccessible(true);
        return ((AudioTrack) track.get(a.mAudioHelper)).getPlaybackParams().getSpeed();
    }
}
