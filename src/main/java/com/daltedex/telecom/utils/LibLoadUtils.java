package com.daltedex.telecom.utils;

import com.daltedex.telecom.tools.debug.TLog;

/**
 * Loads a native library. A library that is not there is logged, not thrown: the SDK's Java side
 * (and pure-Java builds of its libraries) must still load.
 */
public class LibLoadUtils {
    private static final String TAG = "LibLoadUtils";

    public static boolean loadLibrary(String name) {
        try {
            System.loadLibrary(name);
            return true;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            TLog.w(TAG, "loadLibrary %s: %s", name, e.getMessage());
            return false;
        }
    }
}
