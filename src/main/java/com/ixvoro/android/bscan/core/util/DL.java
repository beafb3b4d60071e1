/*
 * Debug logging that passes messages to android.util.Log only while the static debug flag is true.
 */
package com.ixvoro.android.bscan.core.util;

import android.util.Log;

/**
 * 调试日志, 仅在 debug 开启时输出
 */
public final class DL {
    /**
     * False by default; public and mutable so output can be switched on at runtime.
     */
    public static boolean debug = false;

    private DL() {
    }

    public static void d(String tag, String msg) {
        if (debug) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (debug) Log.i(tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        if (debug) Log.w(tag, msg, t);
    }
}
