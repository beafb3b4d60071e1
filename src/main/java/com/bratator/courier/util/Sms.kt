package com.bratator.courier.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import com.bratator.courier.bean.other.SmsNumber
import com.bratator.courier.bean.response.MessageRecord
import com.bratator.courier.common.Constant

/**
 * The template placeholders: ${goodsNumber} (编号) and ${phone} (联系方式).
 */
private const val LABEL_NUMBER = "\${" + Constant.TEMPLATE_LABEL_NUMBER + "}"
private const val LABEL_PHONE = "\${" + Constant.TEMPLATE_LABEL_PHONE + "}"

/**
 * How many characters each placeholder counts for in a template's length: 编号 2 + 5,
 * 联系方式 4 + 7 (the same weights as the template editor).
 */
const val TEMPLATE_NUMBER_LENGTH = 7
const val TEMPLATE_PHONE_LENGTH = 11

/** Colour of the placeholder words in template text. */
private const val LABEL_COLOR = "#F29E3C"

// ---- per-user preference keys: "<mobile>_<key>", so each account keeps its own numbering ----

private fun keyForUser(key: String): String = "${getUser()?.mobile ?: ""}_$key"

val keyForSmsCode01: String get() = keyForUser(Constant.SMS_CODE_01)
val keyForSmsCode02: String get() = keyForUser(Constant.SMS_CODE_02)
val keyForSmsCode03: String get() = keyForUser(Constant.SMS_CODE_03)
val keyForSmsCode04: String get() = keyForUser(Constant.SMS_CODE_04)
val keyForTemplateId: String get() = keyForUser(Constant.TEMPLATE_ID)
val keyForLastSmsList: String get() = keyForUser(Constant.SMS_SEND_LIST)
val keyForLastScanSmsList: String get() = keyForUser(Constant.SMS_SCAN_LIST)

@JvmName("keyForSmsCode01Of")
fun getKeyForSmsCode01(): String = keyForSmsCode01

@JvmName("keyForSmsCode02Of")
fun getKeyForSmsCode02(): String = keyForSmsCode02

@JvmName("keyForSmsCode03Of")
fun getKeyForSmsCode03(): String = keyForSmsCode03

@JvmName("keyForSmsCode04Of")
fun getKeyForSmsCode04(): String = keyForSmsCode04

// ---- SMS numbering (编号): letter + number + symbol + auto-increment number ----

/** Text of the key that clears a part. */
private const val KEY_NONE = "无"

/**
 * Keys for part 01: [0] clears the part, then A to Z.
 */
val arrayOfLetter: ArrayList<String>
    get() = arrayListOf(KEY_NONE).apply { ('A'..'Z').forEach { add(it.toString()) } }

/**
 * Keys for part 03: [0] clears the part, then separators.
 */
val arrayOfChar: ArrayList<String>
    get() = arrayListOf(KEY_NONE, "-", "_", "#", "*", "/", ".", "+", "=", "~", "@", "&")

@JvmName("arrayOfLetterOf")
fun getArrayOfLetter(): ArrayList<String> = arrayOfLetter

@JvmName("arrayOfCharOf")
fun getArrayOfChar(): ArrayList<String> = arrayOfChar

/**
 * The shelf number: the four parts joined, "" for null.
 */
fun getSmsNumber(smsNumber: SmsNumber?): String {
    if (smsNumber == null) return ""
    return getStringValue(smsNumber.number01) + getStringValue(smsNumber.number02) +
            getStringValue(smsNumber.number03) + getStringValue(smsNumber.number04)
}

/**
 * Part 04 as typed, normalised: digits only, no leading zeros, at most 4 digits; "" stays "".
 */
fun getSmsCodeText(text: String): String {
    val digits = getNumberFromString(text)
    if (digits.isEmpty()) return ""
    val number = digits.trimStart('0').take(4)
    return if (number.isEmpty()) "0" else number
}

/**
 * The next part 04: one more, and "" or "9999" wrap to "0".
 */
fun getSmsCodeTextPlus(code: String): String =
    if (code.isNotEmpty() && code != "9999") "${code.toInt() + 1}" else "0"

@JvmName("getSmsCodeTextPlusOf")
fun String.getSmsCodeTextPlus(): String = getSmsCodeTextPlus(this)

/**
 * Marks records that share a phone number (phoneRepeat) or a non-empty number (codeRepeat).
 * @return true when any record repeats
 */
fun checkSmsRepeat(list: List<MessageRecord>?): Boolean {
    var hasRepeat = false
    if (list.isNullOrEmpty()) return false
    list.forEach {
        it.phoneRepeat = false
        it.codeRepeat = false
    }
    for (i in list.indices) {
        val old = list[i]
        for (j in list.indices) {
            if (i == j) continue
            val new = list[j]
            if (old.phoneNumber == new.phoneNumber) {
                old.phoneRepeat = true
                hasRepeat = true
            }
            val oldCode = getSmsNumber(old.smsNumber)
            val newCode = getSmsNumber(new.smsNumber)
            if (oldCode.isNotEmpty() && newCode.isNotEmpty() && oldCode == newCode) {
                old.codeRepeat = true
                hasRepeat = true
            }
        }
    }
    return hasRepeat
}

// ---- template text ----

fun isTemplateContainedNumber(content: String?): Boolean = content?.contains(LABEL_NUMBER) == true

/**
 * The counted length of a template: each ${goodsNumber} counts 7, each ${phone} 11.
 */
fun getTemplateContentLength(content: String?): Int {
    if (content.isNullOrEmpty()) return 0
    var length = content.length
    length += countOf(content, LABEL_NUMBER) * (TEMPLATE_NUMBER_LENGTH - LABEL_NUMBER.length)
    length += countOf(content, LABEL_PHONE) * (TEMPLATE_PHONE_LENGTH - LABEL_PHONE.length)
    return length
}

/**
 * The length of a template with the real number and mobile put in.
 */
fun getTemplateContentLength(content: String, number: String, mobile: String): Int =
    content.replace(LABEL_NUMBER, number).replace(LABEL_PHONE, mobile).length

private fun countOf(text: String, part: String): Int {
    var count = 0
    var index = text.indexOf(part)
    while (index >= 0) {
        count++
        index = text.indexOf(part, index + part.length)
    }
    return count
}

/**
 * Template text for display: the placeholders become the coloured words " 编号 " and " 联系方式 ".
 */
fun getTemplateContentColorValue(content: String?): CharSequence {
    val builder = SpannableStringBuilder(content ?: "")
    replaceLabel(builder, LABEL_NUMBER, Constant.SMS_NUMBER_TEXT) {
        ForegroundColorSpan(Color.parseColor(LABEL_COLOR))
    }
    replaceLabel(builder, LABEL_PHONE, Constant.SMS_MOBILE_TEXT) {
        ForegroundColorSpan(Color.parseColor(LABEL_COLOR))
    }
    return builder
}

private fun replaceLabel(builder: SpannableStringBuilder, label: String, text: String, span: () -> Any) {
    var index = builder.indexOf(label)
    while (index >= 0) {
        builder.replace(index, index + label.length, text)
        builder.setSpan(span(), index, index + text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        index = builder.indexOf(label, index + text.length)
    }
}

/** One span per label word, so the editor can find its labels by span instance. */
private val imageSpans = HashMap<String, ImageSpan>()

/**
 * The chip that shows a label word ("编号" or "联系方式") in the template editor; the same instance
 * for the same label.
 */
fun getImageSpan(context: Context, label: String): ImageSpan = imageSpans.getOrPut(label) {
    val appContext = context.applicationContext ?: context
    val density = appContext.resources.displayMetrics.density
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 14 * density
        color = Color.WHITE
    }
    val padding = 4 * density
    val width = (paint.measureText(label) + padding * 2).toInt().coerceAtLeast(1)
    val height = (paint.fontMetrics.bottom - paint.fontMetrics.top + padding).toInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val background = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor(LABEL_COLOR) }
    canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), padding, padding, background)
    canvas.drawText(label, padding, padding / 2 - paint.fontMetrics.top, paint)
    val drawable = BitmapDrawable(appContext.resources, bitmap)
    drawable.setBounds(0, 0, width, height)
    ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM)
}

/**
 * A stored template for the editor: ${goodsNumber} and ${phone} become the words "编号" and
 * "联系方式" carrying their label spans, as a new text for the editor (editable, the editor's
 * current text, is left as it is).
 */
@Suppress("UNUSED_PARAMETER")
fun getTemplateContentEditable(context: Context, content: String, editable: Editable): Editable? {
    val builder = SpannableStringBuilder(content)
    replaceLabel(builder, LABEL_NUMBER, Constant.SMS_NUMBER) { getImageSpan(context, Constant.SMS_NUMBER) }
    replaceLabel(builder, LABEL_PHONE, Constant.SMS_MOBILE) { getImageSpan(context, Constant.SMS_MOBILE) }
    return builder
}
