/*
 * Kotlin shorthand that writes msg to the Android info log under tag.
 */
package com.bratator.courier.util

import android.util.Log

fun logI(tag: String, msg: String) {
    Log.i(tag, msg)
}
