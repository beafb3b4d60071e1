/*
 * Converts between epoch milliseconds, java.util Date and Calendar values, and Joda DateTime
 * values, and formats them as strings. The shared SimpleDateFormat instances feed millis2String,
 * which getCurrentTime and getCalendarYearMonthDay build on. The Joda extensions snap a DateTime
 * to the bounds of its day or month in the default zone. The @JvmName functions at the end wrap
 * those extensions for callers without extension syntax.
 */
package com.bratator.courier.util

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

// 辅助换算常量
const val PATTERN_01 = "yyyyMMddHHmmss"

const val PATTERN_02 = "yyyy-MM-dd"

const val PATTERN_03 = "MM-dd"

const val PATTERN_04 = "HH:mm"

const val PATTERN_05 = "yyyy/MM/dd HH:mm"

const val PATTERN_06 = "MM/dd HH:mm"

const val PATTERN_07 = "yyyy-MM"

const val PATTERN_08 = "yyyy/MM/dd"

/**
 * Each formatter keeps the default locale and time zone that were in effect when it was created.
 */
val DATE_FORMAT_01: DateFormat = SimpleDateFormat(PATTERN_01)
val DATE_FORMAT_02: DateFormat = SimpleDateFormat(PATTERN_02)
val DATE_FORMAT_08: DateFormat = SimpleDateFormat(PATTERN_08)

/**
 * 将当前时间转为时间字符串
 *
 * @param format 时间格式
 * @return 时间格式
 */
fun getCurrentTime(format: DateFormat): String =
    millis2String(System.currentTimeMillis(), format)


/**
 * 获取指定时间的毫秒数（0:0:0）
 */
fun getStartOfDayTime(year: Int, monthOfYear: Int, dayOfMonth: Int): Long {
    val calendar = Calendar.getInstance()
    // monthOfYear is Calendar's zero-based month, with 0 for January, which matches the list that
    // getCalendarYearMonthDay returns.
    calendar.set(
        year, monthOfYear, dayOfMonth,
        0, 0, 0
    )
    // set() leaves the milliseconds from getInstance() unchanged, so they are cleared here to land
    // the result exactly on the second.
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.timeInMillis
}

/**
 * 获取指定时间的毫秒数（23:59:59）
 */
fun getEndOfDayTime(year: Int, monthOfYear: Int, dayOfMonth: Int): Long {
    val calendar = Calendar.getInstance()
    // The end is 23:59:59.000, so the last 999 ms of the day fall after this value.
    calendar.set(
        year, monthOfYear, dayOfMonth,
        23, 59, 59
    )
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.timeInMillis
}

/**
 * 根据毫秒展示界面显示的日期年-月-日【2017-11-12】
 */
fun getCalendarYearMonthDay(millis: Long): MutableList<Int> {
    // The millis are formatted as yyyy-MM-dd and split on "-". For example, "2017-11-12" gives
    // [2017, 10, 12], with the month made zero-based to suit getStartOfDayTime.
    return millis2String(millis, DATE_FORMAT_02).split("-").run {
        return@run mutableListOf(
            this[0].toInt(),
            this[1].toInt() - 1,
            this[2].toInt()
        )
    }
}


/**
 * 将毫秒时间戳按指定格式转为时间字符串
 */
fun millis2String(millis: Long, format: DateFormat): String = format.format(Date(millis))

/**
 * 格式化时间
 */
fun DateTime?.format(pattern: String? = null): String =
    when {
        // A null DateTime, or one at epoch zero, prints as an empty string rather than as a 1970
        // date. When no pattern is given, yyyy/MM/dd is used.
        this == null || this.millis == 0L -> ""
        else -> DateTimeFormat.forPattern(pattern ?: PATTERN_08).withZone(DateTimeZone.getDefault())
            .print(this)
    }

/**
 * 获得一天结束时间
 */
fun DateTime.endOfDay(): DateTime =
    DateTime(year, monthOfYear, dayOfMonth, 23, 59, 59)

/**
 * 获得一天开始时间
 */
fun DateTime.startOfDay(): DateTime =
    DateTime(year, monthOfYear, dayOfMonth, 0, 0, 0)

/**
 * 获取月份开始时间
 */
fun DateTime.startOfMonth(): DateTime =
    DateTime(year, monthOfYear, 1, 0, 0, 0)

/**
 * Function forms of the extensions above.
 */
@JvmName("formatOf")
fun format(dateTime: DateTime?, pattern: String?): String = dateTime.format(pattern)

/**
 * A DateTime receiver compiles to a first parameter, so without distinct JVM names these functions
 * would clash with the extensions.
 */
@JvmName("endOfDayOf")
fun endOfDay(dateTime: DateTime): DateTime = dateTime.endOfDay()

@JvmName("startOfDayOf")
fun startOfDay(dateTime: DateTime): DateTime = dateTime.startOfDay()

@JvmName("startOfMonthOf")
fun startOfMonth(dateTime: DateTime): DateTime = dateTime.startOfMonth()
