/*
 * Formats and parses dates with SimpleDateFormat instances kept in a map keyed by pattern, so each
 * pattern is built once per TimeKit and then reused. The one-argument forms use DATE_PATTERN,
 * which includes milliseconds. Errors are logged and turned into null.
 */
package com.ixvoro.android.kit.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * 创建时间处理
 * SimpleDataFormat 对象 存储列表
 */
@SuppressWarnings("unused")
public class TimeKit extends BestKit {

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
    private final HashMap<String, SimpleDateFormat> dateFormats;

    TimeKit() {
        super();
        dateFormats = new HashMap<>();
    }

    /**
     * Date to string
     */
    public String format(Date date) {
        return format(DATE_PATTERN, date);
    }

    /**
     * Date to string
     */
    public String format(String pattern, Date date) {
        try {
            return newDataFormat(pattern).format(date);
        } catch (Exception e) {
            log(e, pattern, date);
        }
        return null;
    }

    /**
     * String to Date
     */
    public Date parse(String string) {
        return parse(DATE_PATTERN, string);
    }

    /**
     * String to Date
     */
    public Date parse(String pattern, String string) {
        try {
            return newDataFormat(pattern).parse(string);
        } catch (ParseException e) {
            log(e, string);
        }
        return null;
    }

    /**
     * 按 pattern 缓存 {@link SimpleDateFormat}，避免重复创建
     */
    public SimpleDateFormat newDataFormat(String pattern) {
        SimpleDateFormat dateFormat = dateFormats.get(pattern);

        // A pattern is cached on first use with the default locale of that moment. Neither the
        // HashMap nor the shared formats are synchronized, so calls from several threads need
        // outside locking.
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
            dateFormats.put(pattern, dateFormat);
        }

        return dateFormat;
    }
}
