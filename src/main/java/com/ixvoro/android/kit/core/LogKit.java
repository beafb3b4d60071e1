/*
 * Joins its arguments with single spaces and writes them under the BestKit tag while logging is
 * on. The joined text is returned either way, so callers can reuse it. The shared instance comes
 * from instance(), and the volatile flag makes a switch on one thread visible to loggers on
 * others.
 */
package com.ixvoro.android.kit.core;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 日志工具: 开启时通过 android.util.Log 输出, 并返回拼接后的文本
 */
@SuppressWarnings("unused")
public class LogKit {

    private static final String TAG = "BestKit";
    private static final LogKit INSTANCE = new LogKit();

    /**
     * Logging is on until setLoggable(false) is called.
     */
    private volatile boolean mLoggable = true;

    LogKit() {
    }

    static LogKit instance() {
        return INSTANCE;
    }

    public boolean isLoggable() {
        return mLoggable;
    }

    public void setLoggable(boolean loggable) {
        mLoggable = loggable;
    }

    public String log(Object... objects) {
        String text = join(objects);
        if (mLoggable) {
            Log.d(TAG, text);
        }
        return text;
    }

    /**
     * Logs at error level with the throwable's stack trace attached; the returned text does not
     * include the throwable.
     */
    public String log(Throwable throwable, Object... objects) {
        String text = join(objects);
        if (mLoggable) {
            Log.e(TAG, text, throwable);
        }
        return text;
    }

    /**
     * Empty for null; otherwise the full printed trace, including causes.
     */
    public String getStackTrace(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * A null array gives "null", and null elements print as "null". ("a", 1, null) gives "a 1
     * null". Because a space is only added once the builder is non-empty, ("", "b") gives "b" with
     * no leading space.
     */
    private static String join(Object... objects) {
        if (objects == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        for (Object o : objects) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(o);
        }
        return builder.toString();
    }
}
