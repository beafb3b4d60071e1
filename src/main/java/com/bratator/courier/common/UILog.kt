package com.bratator.courier.common

import android.app.Application
import android.util.Log

/**
 * Click tracking: each event is logged as "[page] event". Works before init and never throws.
 */
object UILog {

    private const val TAG = "UI_LOG"

    fun init(application: Application) {
        clickEvent("app", "start " + application.packageName)
    }

    fun clickEvent(page: String, event: String) {
        try {
            Log.i(TAG, "[$page] $event")
        } catch (e: Throwable) {
            // logging must never break a click
        }
    }
}
