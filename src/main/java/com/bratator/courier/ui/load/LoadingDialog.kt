/*
 * Keeps at most one loading dialog. Each show first dismisses and drops the previous dialog, then
 * builds a new SquareDialog for an AppCompatActivity.
 */
package com.bratator.courier.ui.load

import android.app.Dialog
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.bratator.courier.R
import com.bratator.courier.widget.SquareDialog

object LoadingDialog {

    private var dialog: Dialog? = null

    fun showLoading(context: Context) {
        showLoading(context, "请稍后")
    }

    fun showLoading(context: Context, title: String) {
        showLoading(context, title, true)
    }

    /**
     * dismissLoading has just set dialog to null, so a new dialog is built on every call; a
     * context that is not an AppCompatActivity shows nothing.
     */
    fun showLoading(context: Context, title: String, cancelable: Boolean) {
        dismissLoading()
        if (context is AppCompatActivity) {
            if (dialog == null) {
                dialog = SquareDialog(context, title, R.drawable.icon_ongoing, true)
            }
            dialog?.setCancelable(cancelable)
            dialog?.setCanceledOnTouchOutside(cancelable)
            if (context.isFinishing || dialog!!.isShowing) {
                dialog = null
                return
            }
            dialog?.show()
        }
    }

    /**
     * Exceptions from dismiss are only printed, and the reference is cleared either way.
     */
    fun dismissLoading() {
        try {
            dialog?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        dialog = null
    }
}
