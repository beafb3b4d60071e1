/*
 * Shows toasts through one Toast stored in Constant.showToast and reuses it by swapping its text,
 * so a new message replaces the one on screen rather than queueing behind it. The resource-id
 * overloads resolve the string and pass it on. A null context, or null or empty text, shows
 * nothing.
 */
package com.bratator.courier.util

import android.content.Context
import android.widget.Toast

import com.bratator.courier.common.Constant

fun showShort(context: Context?, id: Int) {
    showShort(context, context?.getString(id))
}

fun showShort(context: Context?, text: String?) {
    text?.let { toast(context, it, Toast.LENGTH_SHORT) }
}

fun showLong(context: Context?, id: Int) {
    showLong(context, context?.getString(id))
}

fun showLong(context: Context?, text: String?) {
    text?.let { toast(context, it, Toast.LENGTH_LONG) }
}

/**
 * A reused toast keeps the duration it was created with, so showLong after showShort still shows
 * briefly. The application context keeps the stored toast from holding an activity.
 */
private fun toast(context: Context?, text: String, duration: Int) {
    if (context != null && !text.isNullOrEmpty()) {
        Constant.showToast?.also {
            it.setText(text)
            it.show()
        } ?: run {
            Constant.showToast = Toast.makeText(context.applicationContext, text, duration)
            Constant.showToast?.show()
        }
    }
}

/**
 * Extension forms; a null context shows nothing.
 */
@JvmName("showShortOf")
fun Context?.showShort(text: String?) = showShort(this, text)

@JvmName("showLongOf")
fun Context?.showLong(text: String?) = showLong(this, text)
