/*
 * Writes error messages to the Android log under one fixed tag.
 */
package com.qxcloud.imageprocess.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "imageprocess";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
