/*
 * Logs through android.util.Log: v and d write only while DBG is true, while i, w and e always
 * write. printStackTrace logs a throwable's full trace at error level under the tag "TLog".
 */
package com.daltedex.telecom.tools.debug;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * The SDK's logger, over android.util.Log. The variants with arguments format the message with
 * String.format first.
 */
public class TLog {
    /**
     * Public and mutable, so the app can turn v and d on or off at run time.
     */
    public static boolean DBG = true;

    private static String format(String fmt, Object... args) {
        // With no arguments the text is returned untouched, so a literal % is not read as a format
        // code.
        if (args == null || args.length == 0) {
            return fmt;
        }
        try {
            return String.format(fmt, args);
        } catch (IllegalFormatException e) {
            // A pattern that does not match its arguments is logged raw instead of throwing from
            // the logging call.
            return fmt;
        }
    }

    public static void v(String tag, String fmt, Object... args) {
        if (DBG) {
            Log.v(tag, format(fmt, args));
        }
    }

    public static void d(String tag, String fmt, Object... args) {
        if (DBG) {
            Log.d(tag, format(fmt, args));
        }
    }

    public static void i(String tag, String fmt, Object... args) {
        Log.i(tag, format(fmt, args));
    }

    public static void w(String tag, String fmt, Object... args) {
        Log.w(tag, format(fmt, args));
    }

    public static void e(String tag, String fmt, Object... args) {
        Log.e(tag, format(fmt, args));
    }

    public static void printStackTrace(Throwable t) {
        Log.e("TLog", Log.getStackTraceString(t));
    }
}
