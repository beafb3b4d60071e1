/*
 * Stand-in for the utdid helper jar shipped with old Alipay SDKs (com.ta.utdid2, not served by any
 * registry): string helpers.
 */
package com.ta.utdid2.android.utils;

public class StringUtils {
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
