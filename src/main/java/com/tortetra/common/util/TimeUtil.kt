/*
 * Top-level helpers that format the current time, re-format date strings from one SimpleDateFormat
 * pattern to another, and turn a yyyy-MM-dd string into a weekday index. Every String conversion
 * extension passes its patterns to the private convertFormat, which parses with the source pattern
 * and formats with the target. defaultFormat and defaultTimeZone are mutable shared globals read
 * as default arguments on each call, so changing them affects every later call. Each call builds
 * new SimpleDateFormat instances in the default locale.
 */
package com.tortetra.common.util

import java.text.ParseException
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The default date/time pattern
 * */
const val dateTimeMinutePattern: String = "yyyy-MM-dd HH:mm"

const val dateTimeSecondPattern: String = "yyyy-MM-dd HH:mm:ss"

const val datePattern: String = "yyyy-MM-dd"

const val chineseDatePattern: String = "yyyy年MM月dd日"

const val timeMinutePattern: String = "HH:mm"

const val timeSecondPattern: String = "HH:mm:ss"

const val logTag = "TimeUtil"

var defaultTimeZone: TimeZone = TimeZone.getDefault()
    set(timezone) {
        field = timezone
    }

/**
 * Default source pattern for conversions: a quoted literal T between date and time, with
 * milliseconds.
 */
var defaultFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS"
   set(format) {
       field = format
   }

/**
 * The default Date() is evaluated on each call, so the no-argument callers below always format the
 * current moment.
 */
private fun formatDate(pattern: String, source: Any? = Date()): String =
    SimpleDateFormat(pattern, Locale.getDefault()).format(source) ?: ""

/**
 * Calendar.MONTH counts from zero, so one is added to give 1 to 12.
 */
val getMonth:Int
    get() = Calendar.getInstance().get(Calendar.MONTH) + 1

val getYear:Int
    get() = Calendar.getInstance().get(Calendar.YEAR)

val getDayOfMonth:Int
    get() = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)

/** 格式化当前日期 yyyy-MM-dd */
fun formatCurrentDate(pattern: String = datePattern): String {
    return formatDate(pattern)
}

/** 格式化当前分钟 yyyy-MM-dd HH:mm */
fun formatCurrentDateTimeMinute(pattern: String = dateTimeMinutePattern): String {
    return formatDate(pattern)
}

/** 格式化当前时分 格式 HH:mm */
fun formatCurrentTime(pattern: String = timeMinutePattern): String {
    return formatDate(pattern)
}

/** 详细日期 */
fun String.convertSecondDate(target: String = dateTimeSecondPattern, source: String = defaultFormat): String {
    return convertFormat(target, source)
}

fun String.convertMinuteDate(target: String = dateTimeMinutePattern, source: String = defaultFormat): String {
    return convertFormat(target, source)
}

fun String.convertChineseDate(target: String = chineseDatePattern, source: String = defaultFormat): String =
    convertFormat(target, source)

fun String.convertDateFormat(target: String = datePattern, source: String = defaultFormat): String =
    convertFormat(target, source)

fun String.convertDay(target: String = "dd", source: String = defaultFormat): String =
    convertFormat(target, source)

fun String.convertDayStripped(target: String = "dd", source: String = defaultFormat): String {
    return convertDay(target, source).stripLeadingZero()
}

fun String.convertHourMinuteSecond(target: String = timeSecondPattern, source: String = defaultFormat): String =
    convertFormat(target, source)

fun String.convertHourMinute(target: String = timeMinutePattern, source: String = defaultFormat): String =
    convertFormat(target, source)

fun String.convertYear(target: String = "yyyy", source: String = defaultFormat): String {
    return convertFormat(target, source)
}

fun String.convertYearMonth(target: String = "yyyy-MM", source: String = defaultFormat): String {
    return convertFormat(target, source)
}

fun String.convertMonthStripped(target: String = "MM", source: String = defaultFormat): String {
    return convertFormat(target, source).stripLeadingZero()
}

fun String.convertMonth(target: String = "MM", source: String = defaultFormat): String =
    convertFormat(target, source)

/**
 * Removes only the first character, and only when it is a zero, so "07" becomes "7", "10" is
 * unchanged, "00" becomes "0", and an empty string from a failed conversion stays empty.
 */
private fun String.stripLeadingZero(): String {
    if (startsWith("0")) {
        return replaceFirst("0", "")
    }
    return this
}

private fun String.convertFormat(target: String, source: String = defaultFormat): String {
    val sourceFormat = SimpleDateFormat(source, Locale.getDefault())
    return try {
        // This parse overload returns null instead of throwing; formatting that null then throws,
        // which the catch turns into an empty result.
        val date = sourceFormat.parse(this, ParsePosition(0))
        // Both formats use the JVM default time zone, not defaultTimeZone.
        val targetFormat = SimpleDateFormat(target, Locale.getDefault())
        targetFormat.format(date)!!
    } catch (e: Exception) {
        Logger.error(logTag, "日期转换错误：$this")
        ""
    }
}

/**
 * 按 yyyy-MM-dd 解析，返回 0-6，周日为0，解析失败返回 -1
 * */
fun String.getWeekdayIndex(timeZone:TimeZone = defaultTimeZone): Int {
    // This local name hides the global defaultFormat, so the source pattern here is always
    // datePattern.
    val defaultFormat = SimpleDateFormat(datePattern, Locale.getDefault())
    defaultFormat.timeZone = timeZone
    val calendar = Calendar.getInstance(timeZone)
    return try {
        calendar.time = defaultFormat.parse(this)
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one maps Saturday
        // to 6.
        val week = calendar.get(Calendar.DAY_OF_WEEK)
        week - 1
    } catch (e: ParseException) {
        Logger.error(logTag, "星期转换错误：$this")
        -1
    }
}

fun nowMillis(): Long = System.currentTimeMillis()

/**
 * These three functions all delegate to nowMillis and return the same value.
 */
fun currentTimeMillis(): Long = nowMillis()

fun getCurrentTimestamp(): Long = nowMillis()

fun getCurrentTime(): Long = nowMillis()
