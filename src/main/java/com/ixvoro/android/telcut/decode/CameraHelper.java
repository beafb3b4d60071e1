/*
 * Logs decode timings: the elapsed milliseconds follow the message directly, so ("decode ", 42)
 * logs "decode 42ms".
 */
package com.ixvoro.android.telcut.decode;

import android.util.Log;

final class CameraHelper {
    private static final String TAG = "CameraHelper";

    private CameraHelper() {
    }

    static void log(String message, long useTime) {
        Log.d(TAG, message + useTime + "ms");
    }

    static void log(String message, long useTime, double blurRate) {
        Log.d(TAG, message + useTime + "ms, blur rate " + blurRate);
    }
}
