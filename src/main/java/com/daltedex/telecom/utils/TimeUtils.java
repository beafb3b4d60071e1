/*
 * Formats epoch milliseconds with a SimpleDateFormat pattern in the device's default time zone and
 * locale, building a new formatter on each call.
 */
package com.daltedex.telecom.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {

    public static String formatTimeInMillisToDate(long timeToFormat, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date date = new Date(timeToFormat);
        return sdf.format(date);
    }
}
