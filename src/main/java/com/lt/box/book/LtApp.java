/*
 * Starts RxTool, the download manager and the iFlytek speech SDK when the process starts, and
 * tracks through activity callbacks whether any activity is started.
 */
package com.lt.box.book;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.iflytek.cloud.Setting;
import com.iflytek.cloud.SpeechUtility;
import com.lt.box.book.downLoad.DownLoadMgr;
import com.tamsiree.rxkit.RxTool;

public class LtApp extends Application {

    private static final String SpeechUtilId = "YOUR_APP_ID";
    String tag = "LtApp";
    int count;

    @Override
    public void onCreate() {
        super.onCreate();
        RxTool.init(this);
        count = 0;
        // Registered in onCreate, before any activity can start, so count sees every start and
        // stop.
        register();
        DownLoadMgr.getInstance().init(this);
        // The SDK gets its id as the parameter string appid=<SpeechUtilId>, and its location use
        // is turned off right after.
        SpeechUtility.createUtility(this, "appid=" + SpeechUtilId);
        Setting.setLocationEnable(false);
    }


    private void register() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.v(tag, activity + " Created");
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.v(tag, activity + " Started");
                // count is the number of started but not yet stopped activities, and only the step
                // from 0 to 1 is logged as a move to the foreground, e.g. A starts (1, logged), B
                // starts (2), A stops (1).
                count++;
                if (count == 1) {
                    Log.v(tag, ">>>>>>>>>>>>>>>>>>>切到前台");
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.v(tag, activity + " Resumed");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.v(tag, activity + " Paused");
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.v(tag, activity + " Stopped");
                count--;
                // Reaching 0 means no activity is started any more, so the app is logged as gone
                // to the background.
                if (count == 0) {
                    Log.v(tag, ">>>>>>>>>>>>>>>>>>>切到后台");
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Log.v(tag, activity + " SaveInstanceState");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.v(tag, activity + " Destroyed");
            }
        });
    }

}
