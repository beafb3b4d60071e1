/*
 * Helpers shared by screens: unwrapping server responses carried in LiveData with a toast on
 * failure, direct dialling, display formatting of mobile numbers, opening WebActivity, showing or
 * hiding the soft keyboard, and testing whether a package is installed. Several helpers come as
 * both a function and an extension with distinct JVM names, one delegating to the other.
 */
package com.bratator.courier.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

import com.bratator.courier.bean.BaseLiveResponse

//变形
fun <T> LiveData<BaseLiveResponse<T>>.transform(context: Context): LiveData<T> = MediatorLiveData<T>().apply {
    // Each response posts one value. A null response posts null and toasts a server error. Status
    // 1 with a non-null result posts the result. Anything else posts null and toasts errorMsg, or
    // a fallback message when errorMsg is empty, so status 1 with a null result still counts as a
    // failure.
    addSource(this@transform) { response ->
        if (response == null) {
            postValue(null)
            context.showShort("服务器异常")
        } else {
            when (response.status == 1 && response.result != null) {
                true -> postValue(response.result)
                false -> {
                    postValue(null)
                    when (response.errorMsg.isNullOrEmpty()) {
                        true -> context.showShort("服务器异常，无异常信息")
                        false -> context.showShort(response.errorMsg)
                    }
                }
            }
        }
    }
}

//拨打电话（直接拨打电话）
fun Context.callPhone(phone: String) {
    try {
        // ACTION_CALL dials without showing the dialer and needs the CALL_PHONE permission;
        // without it the SecurityException is only logged.
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$phone"))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        this.startActivity(intent)
    } catch (e: SecurityException) {
        e.printStackTrace()
    }
}

/**
 * Function form of [callPhone].
 */
@JvmName("callPhoneOf")
fun callPhone(context: Context, phone: String) = context.callPhone(phone)

/**
 * The display form of a phone number: an 11-digit mobile as "138 1234 5678", anything else as
 * given, null as "". It stays diallable.
 */
fun getMobileString(phone: String?): String {
    val text = getStringValue(phone).trim()
    // "13812345678" becomes "138 1234 5678"; a 10-digit or non-digit string comes back trimmed but
    // unchanged, and the text "null" becomes "".
    return if (text.length == 11 && isNumeric(text)) {
        "${text.substring(0, 3)} ${text.substring(3, 7)} ${text.substring(7)}"
    } else text
}

@JvmName("getMobileStringOf")
fun String?.getMobileString(): String = getMobileString(this)

/**
 * Opens url in the app's web page screen (ui.web.WebActivity, which reads extra "url").
 */
fun toWebActivity(context: Context, url: String) {
    // The target is named by a string, so moving or renaming WebActivity shows up only at run
    // time.
    val intent = Intent().setClassName(context, "com.bratator.courier.ui.web.WebActivity")
    intent.putExtra("url", url)
    // Starting an activity from a non-Activity context requires a new task.
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

@JvmName("toWebActivityOf")
fun Context.toWebActivity(url: String) = toWebActivity(this, url)

/**
 * The Activity behind a context, unwrapping ContextWrappers (a Dialog's context is one); null if none.
 */
private fun findActivity(context: Context?): Activity? {
    var c = context
    while (c != null) {
        if (c is Activity) return c
        // Non-Activity contexts end with null once the base context is not a ContextWrapper.
        c = if (c is ContextWrapper) c.baseContext else null
    }
    return null
}

/**
 * Hides the soft keyboard of the focused view of the screen behind context; nothing without one.
 */
fun hideSoftKeyboard(context: Context) {
    val activity = findActivity(context) ?: return
    // With nothing focused, the decor view's window token still identifies the window.
    val view = activity.currentFocus ?: activity.window?.decorView ?: return
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.hideSoftInputFromWindow(view.windowToken, 0)
}

fun openSoftKeyboard(context: Context, view: View) {
    view.requestFocus()
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

private fun isAppInstalled(context: Context, packageName: String): Boolean = try {
    context.packageManager.getPackageInfo(packageName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}

fun isWXInstall(context: Context): Boolean = isAppInstalled(context, "com.tencent.mm")

fun isAliPayInstalled(context: Context): Boolean = isAppInstalled(context, "com.eg.android.AlipayGphone")
