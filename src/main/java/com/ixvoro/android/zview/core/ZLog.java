/*
 * Wraps android.util.Log and drops any message whose priority is below a process-wide threshold
 * that setLevel can change at any time.
 */
package com.ixvoro.android.zview.core;

import android.util.Log;

/**
 * zview 日志: 低于 level 的日志不输出
 */
public final class ZLog {

    /**
     * The field is volatile so that a level set on one thread is seen by loggers on other threads.
     * With the default INFO, v and d output is dropped.
     */
    private static volatile int sLevel = Log.INFO;

    private ZLog() {
    }

    public static void setLevel(int level) {
        sLevel = level;
    }

    public static void v(String tag, String msg) {
        // Each method compares the current level with the fixed priority of its call; setting
        // ERROR keeps only the e calls, and setting VERBOSE keeps all of them.
        if (sLevel <= Log.VERBOSE) Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (sLevel <= Log.DEBUG) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (sLevel <= Log.INFO) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (sLevel <= Log.WARN) Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        if (sLevel <= Log.WARN) Log.w(tag, msg, t);
    }

    public static void e(String tag, String msg) {
        if (sLevel <= Log.ERROR) Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        if (sLevel <= Log.ERROR) Log.e(tag, msg, t);
    }
}
