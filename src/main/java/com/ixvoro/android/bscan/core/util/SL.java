/*
 * Thin wrappers over android.util.Log that always write, unlike DL, so warnings and errors appear
 * whatever the debug flag is.
 */
package com.ixvoro.android.bscan.core.util;

import android.util.Log;

/**
 * 始终输出的日志
 */
public final class SL {
    private SL() {
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
