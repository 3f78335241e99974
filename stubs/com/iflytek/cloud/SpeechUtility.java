/*
 * Stand-in for the iFlytek speech cloud SDK: createUtility only records that the SDK was set up
 * (with its "appid=..." parameters); the evaluator here works without it.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    private static SpeechUtility utility;

    private final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(params);
        return utility;
    }
}
