/*
 * Stand-in for the iFlytek speech cloud SDK: global SDK settings. The location flag is only kept.
 */
package com.iflytek.cloud;

public class Setting {

    private static boolean locationEnable = true;

    public static void setLocationEnable(boolean enable) {
        locationEnable = enable;
    }
}
