/*
 * A settings panel embedded in the activity's layout shows three reading options: click-field
 * visibility, translation visibility and read speed. They are stored in the private "share"
 * preferences. The constructor loads the stored values into the activity's fields and wires up the
 * controls. show() copies the activity's current values back into the controls and slides the
 * panel in. Save writes the controls to the activity and to preferences, then closes the panel.
 * Cancel and a tap on the background only close it. The activity is held through a weak reference.
 */
package com.lt.box.book.ui;

import android.content.SharedPreferences;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.appcompat.widget.SwitchCompat;

import com.lt.box.R;

import java.lang.ref.WeakReference;

public class ClickReadSettingWindow {
    private WeakReference<ClickReadActivity> mActivity;

    /**
     * Minimum time in milliseconds between show() and an effective dismiss(). It is longer than
     * the 400 ms slide-in, so a tap during or just after opening cannot close the panel.
     */
    private final long mOpenCloseDuration = 500;
    private View mSettingView;
    private View mSettingViewContent;
    private TranslateAnimation inAnim;
    private TranslateAnimation outAnim;

    private SwitchCompat mSwitchClickField;
    private SwitchCompat mSwitchTranslation;
    private SeekBar mSeekBarReadSpeed;
    private long mOpenTimeMillis;

    public ClickReadSettingWindow(ClickReadActivity activity) {
        mActivity = new WeakReference<>(activity);

        // The content slides in from 3000 pixels below its place and out to the same offset. Only
        // the content view moves, not the background.
        inAnim = new TranslateAnimation(0, 0, 3000, 0);
        inAnim.setDuration(400);
        outAnim = new TranslateAnimation(0, 0, 0, 3000);
        outAnim.setDuration(400);
        outAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The whole panel, background included, is hidden only after the slide-out ends,
                // so the animation stays visible until it finishes.
                mSettingView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        this.mSettingView = activity.findViewById(R.id.click_read_setting);
        mSettingViewContent = mSettingView.findViewById(R.id.click_read_setting_content);
        mSettingView.findViewById(R.id.click_read_setting_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickReadSettingWindow.this.dismiss();
            }
        });

        // Defaults when nothing is stored yet: click field hidden, translation shown, speed 50.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("share", activity.MODE_PRIVATE);

        activity.isShowClickReadField = sharedPreferences.getBoolean("isShowClickReadField", false);
        activity.isShowTranslation = sharedPreferences.getBoolean("isShowTranslation", true);
        activity.mClickReadSpeed = sharedPreferences.getInt("ClickReadSpeed", 50);
        mSwitchClickField = mSettingView.findViewById(R.id.setting_switch_clickfield);
        mSwitchTranslation = mSettingView.findViewById(R.id.setting_switch_translation);
        mSeekBarReadSpeed = mSettingView.findViewById(R.id.setting_seekbar_readspeed);
        mSeekBarReadSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are snapped to one of three stops: 0 to 25 becomes 0, 26 to 75
                // becomes 50, and anything higher becomes 100. For example, 30 becomes 50. The
                // setProgress call reports fromUser as false, so it does not snap again.
                if(fromUser) {
                    if(progress <= 25) {
                        seekBar.setProgress(0);
                    } else if(progress <= 75){
                        seekBar.setProgress(50);
                    } else {
                        seekBar.setProgress(100);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        mSwitchClickField.setChecked(activity.isShowClickReadField);
        mSwitchTranslation.setChecked(activity.isShowTranslation);
        mSeekBarReadSpeed.setProgress(activity.mClickReadSpeed);

        Button saveBtn = mSettingView.findViewById(R.id.setting_btn_save);
        Button cancelBtn = mSettingView.findViewById(R.id.setting_btn_cancel);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity's fields are updated first, and the same values are then persisted,
                // so memory and storage agree after a save.
                mActivity.get().mClickReadSpeed = mSeekBarReadSpeed.getProgress();
                mActivity.get().isShowTranslation = mSwitchTranslation.isChecked();
                mActivity.get().isShowClickReadField = mSwitchClickField.isChecked();

                SharedPreferences sharedPreferences = mActivity.get().getSharedPreferences("share", mActivity.get().MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("ClickReadSpeed", mActivity.get().mClickReadSpeed);
                editor.putBoolean("isShowClickReadField", mActivity.get().isShowClickReadField);
                editor.putBoolean("isShowTranslation", mActivity.get().isShowTranslation);
                // commit() writes synchronously before the panel closes, unlike apply().
                editor.commit();
                dismiss();
                // Runs after dismiss so the activity redraws its click areas with the new values,
                // then confirms the save with a tip.
                mActivity.get().showClcikArea();
                mActivity.get().showTip("设置保存成功！");
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }


    /**
     * The controls are reloaded from the activity on every open, so changes left after a cancel or
     * a background tap are discarded.
     */
    public void show(ClickReadActivity activity) {
        mOpenTimeMillis = System.currentTimeMillis();
        mSwitchClickField.setChecked(activity.isShowClickReadField);
        mSwitchTranslation.setChecked(activity.isShowTranslation);
        mSeekBarReadSpeed.setProgress(activity.mClickReadSpeed);


        // Cancels any slide still running on the content before the panel is made visible and
        // slides in again.
        mSettingViewContent.clearAnimation();
        mSettingView.setVisibility(View.VISIBLE);
        mSettingViewContent.startAnimation(inAnim);
    }

    public void dismiss() {
        // For example, a dismiss 300 ms after show() does nothing and the panel stays open, while
        // one at 600 ms starts the slide-out.
        if((System.currentTimeMillis() - mOpenTimeMillis) > mOpenCloseDuration) {
            mSettingViewContent.clearAnimation();
            mSettingViewContent.startAnimation(outAnim);
        }
    }

    /**
     * Starts a slide-out, subject to the same 500 ms guard, then drops the activity reference. The
     * save handler depends on that reference.
     */
    public void destory() {
        dismiss();
        mActivity.clear();
        mActivity = null;
    }
}
