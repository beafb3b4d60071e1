/*
 * Character and string tests, normalising of "null" text, mobile and password rules with their
 * toasts, and input filters for text fields. checkMobile and checkPassword test their rules in
 * order and stop at the first one that fails, showing its message and returning false.
 */
package com.bratator.courier.util

import android.content.Context
import android.text.InputFilter
import android.text.TextUtils

import java.util.regex.Matcher
import java.util.regex.Pattern

fun isNumeric(c: Char) = Character.isDigit(c)

/**
 * The pattern allows zero digits, so "" counts as numeric; only ASCII 0-9 match here, while
 * isNumeric(Char) also accepts other scripts' digits.
 */
fun isNumeric(str: String) = Pattern.compile("[0-9]*").matcher(str).matches()

fun isLetter(c: Char) = Character.isLetter(c)

fun isLetterOrNumeric(c: Char) = Character.isLetterOrDigit(c)

/**
 * 是否包含数字
 * @param str 待校验字符串
 * @return 合法返回true,非法返回false
 */
fun isContainNumeric(str: String): Boolean {
    // The return inside forEach leaves the whole function with true at the first digit; the run
    // block is reached only when there is none, including for "".
    return str.toCharArray().forEach {
        if (isNumeric(it)) return true
    }.run { return false }
}

/**
 * 是否包含字母
 * @param str 待校验字符串
 * @return 合法返回true,非法返回false
 */
fun isContainLetter(str: String): Boolean {
    return str.toCharArray().forEach {
        if (isLetter(it)) return true
    }.run { return false }
}

/**
 * 是否包含字母或数字
 * @param str 待校验字符串
 * @return 合法返回true,非法返回false
 */
fun isContainLetterOrNumeric(str: String): Boolean {
    return str.toCharArray().forEach {
        if (isLetterOrNumeric(it)) return true
    }.run { return false }
}

/**
 * 是否包含字母和数字
 * @param str 待校验字符串
 * @return 合法返回true,非法返回false
 */
fun isContainLetterAndNumeric(str: String): Boolean {
    var isLetter = false
    var isNumeric = false
    for (i in str.toCharArray().indices) {
        if (isNumeric(str.toCharArray()[i])) {
            isNumeric = true//判断是否包含数字
        }
        if (isLetter(str.toCharArray()[i])) {
            isLetter = true//判断是否包含字母
        }
    }
    return isNumeric && isLetter
}

/**
 * 从字符串提取数字
 */
fun getNumberFromString(str: String): String {
    if (isContainNumeric(str)) {
        val noNumberStr: Matcher = Pattern.compile("[^0-9]").matcher(str)
        return noNumberStr.replaceAll("").trim()
    }
    return ""
}

/**
 * 验证是否有重复
 * @return 合法返回true, 非法返回false
 */
fun isRepeat(str: String): Boolean {
    // True when a digit or letter appears three or more times in a row, case sensitive: "aaa1"
    // matches, "aAa" and "aa1a" do not.
    return Pattern.compile("([\\d]|[a-z]|[A-Z])\\1{2,}").matcher(str).find()
}

/**
 * 验证是否有连号
 * @return 合法返回true, 非法返回false
 */
fun isSerial(str: String): Boolean {
    var isContains = false
    // Only runs of letters alone or digits alone are tested, each by isOrder with count 3, so a
    // step across a digit and a letter, such as "9a", is never tested.
    val matcher: Matcher = Pattern.compile("([a-zA-Z]{2,})|([\\d]{2,})").matcher(str)
    while (matcher.find()) {
        val result = matcher.group()
        isContains = isOrder(result, 3)
        if (isContains) break
    }
    return isContains
}


/**
 * Counts steps of exactly one code unit, up or down. "123" has two rising steps, so num reaches 2
 * and num + 1 equals count 3, giving true. "121" turns around, so num falls back to 1 and the
 * result is false.
 */
fun isOrder(result: String, count: Int): Boolean {
    val ascii: List<Int> = stringToAscii(result)
    if (ascii.size <= 1) return false
    var num = 0 //计数
    var previous = -1 //判断第一次，排除第一次比较
    for (i in 0 until ascii.size - 1) {
        var result = -1
        //判断是否有连号
        if (ascii[i] == ascii[i + 1] + 1) {
            result = 1;//递减
        } else if (ascii[i] == ascii[i + 1] - 1) {
            result = 0;//递增
        }

        // A pair that is not adjacent resets the run, and previous then becomes -1, so the next
        // step counts as a fresh start.
        if (result == -1) {
            num = 0;
        } else if (result != previous && previous != -1) {
            num = 1
        } else {
            num++
        }
        // Stopping here keeps a later pair from resetting a run that already reached count.
        if (num + 1 == count) break
        previous = result
    }

    return num + 1 >= count
}

/**
 * 把字符串转换成Ascii码
 */
fun stringToAscii(result: String): List<Int> = result.run {
    val chars = this.toCharArray()
    val ascii = mutableListOf<Int>()
    chars.forEach {
        ascii.add(it.code)
    }
    ascii
}


/**
 * 把字符串里的null转换
 * @return 文本
 */
fun getStringValue(result: String?): String {
    // The literal text "null" is treated like a missing value.
    return if (result == null || result == "null" || TextUtils.isEmpty(result)) "" else result
}

/**
 * Passwords are 6 to 16 characters long.
 */
const val PASSWORD_MIN_LENGTH = 6
const val PASSWORD_MAX_LENGTH = 16

/**
 * 是否为手机号：11位，1开头，第二位3-9
 */
fun isPhoneNumber(str: String): Boolean = Pattern.compile("^1[3-9]\\d{9}$").matcher(str).matches()

/**
 * 校验手机号，不合法时提示
 * @return 合法返回true,非法返回false
 */
fun checkMobile(context: Context, mobile: String): Boolean {
    if (mobile.isEmpty()) {
        showShort(context, "请输入手机号")
        return false
    }
    if (!isPhoneNumber(mobile)) {
        showShort(context, "请输入正确的手机号")
        return false
    }
    return true
}

/**
 * 校验密码，不合法时提示。登录只校验长度；注册、修改密码还要求包含字母和数字，
 * 且不能有3位及以上相同或连续的字符。
 * @return 合法返回true,非法返回false
 */
fun checkPassword(context: Context, isLogin: Boolean, password: String): Boolean {
    if (password.isEmpty()) {
        showShort(context, "请输入密码")
        return false
    }
    if (password.length < PASSWORD_MIN_LENGTH || password.length > PASSWORD_MAX_LENGTH) {
        showShort(context, "密码长度为${PASSWORD_MIN_LENGTH}-${PASSWORD_MAX_LENGTH}位")
        return false
    }
    // Login stops after the length check. For other callers, "abc123" passes the letter-and-digit
    // and repeat tests but fails isSerial on "abc".
    if (isLogin) return true
    if (!isContainLetterAndNumeric(password)) {
        showShort(context, "密码须同时包含字母和数字")
        return false
    }
    if (isRepeat(password)) {
        showShort(context, "密码不能包含3位及以上相同的字符")
        return false
    }
    if (isSerial(password)) {
        showShort(context, "密码不能包含3位及以上连续的字符")
        return false
    }
    return true
}

/**
 * 禁止输入表情符号（代理对及其它符号类字符）
 */
val emojiInputFilter: InputFilter = InputFilter { source, start, end, _, _, _ ->
    for (i in start until end) {
        // Characters outside the Basic Multilingual Plane arrive as surrogate pairs, and
        // OTHER_SYMBOL covers symbols inside it. Returning "" drops the whole inserted chunk, so
        // pasting text that holds one emoji inserts nothing, while null keeps the input as typed.
        val type = Character.getType(source[i])
        if (type == Character.SURROGATE.toInt() || type == Character.OTHER_SYMBOL.toInt()) {
            return@InputFilter ""
        }
    }
    null
}

@JvmName("emojiInputFilterOf")
fun getEmojiInputFilter(): InputFilter = emojiInputFilter

/**
 * 禁止输入空白字符
 */
val spaceInputFilter: InputFilter = InputFilter { source, start, end, _, _, _ ->
    for (i in start until end) {
        // As with the emoji filter, one whitespace character rejects the whole inserted chunk.
        if (Character.isWhitespace(source[i])) return@InputFilter ""
    }
    null
}
