/*
 * Stand-in for the RxTool utility library (rxkit): init only keeps the application context.
 */
package com.tamsiree.rxkit;

import android.content.Context;

public class RxTool {

    private static Context context;

    public static void init(Context context) {
        RxTool.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
