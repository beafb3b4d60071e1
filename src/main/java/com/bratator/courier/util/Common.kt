package com.bratator.courier.util

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

import com.bratator.courier.bean.BaseLiveResponse

//变形
fun <T> LiveData<BaseLiveResponse<T>>.transform(context: Context): LiveData<T> = MediatorLiveData<T>().apply {
    // Every response emits a value: failures emit null and show a toast, so observers must handle
    // null.
    addSource(this@transform) { response ->
        if (response == null) {
            postValue(null)
            context.showShort("服务器异常")
        } else {
            // Success needs status 1 and a non-null result; status 1 with a null result counts as
            // a failure.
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
        // ACTION_CALL dials at once and needs CALL_PHONE; without it the SecurityException is
        // logged and nothing happens.
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$phone"))
        // Needed when this Context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        this.startActivity(intent)
    } catch (e: SecurityException) {
        e.printStackTrace()
    }
}
