/*
 * Sends info-level messages to the Android log under one fixed tag.
 */
package com.talmevio.common;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "talmevio";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
