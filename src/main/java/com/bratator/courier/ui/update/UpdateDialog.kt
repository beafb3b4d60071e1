/*
 * Shows a full-screen dialog with a transparent background that displays the update description
 * from AppInfo. It offers a close icon and an update button. The update button first calls the
 * listener, then dismisses the dialog. The close icon only dismisses it.
 */
package com.bratator.courier.ui.update

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import com.ixvoro.android.appupdate.AppInfo
import com.bratator.courier.R

class UpdateDialog(context: Context, info: AppInfo, listener: OnUpdateClickListener) :
    Dialog(context, R.style.SmsEditDialog), View.OnClickListener {
    private val appInfo: AppInfo = info
    private val mListener: OnUpdateClickListener = listener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must run before setContentView, or the window feature cannot be
        // applied.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_update)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // MATCH_PARENT on both axes, together with the transparent background, makes the dialog
        // cover the whole screen.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val view: TextView = findViewById(R.id.update_content_tv)
        view.text = appInfo.description
        findViewById<ImageView>(R.id.update_close_iv).run {
            this.setOnClickListener(this@UpdateDialog)
        }
        findViewById<TextView>(R.id.update_btn).run {
            this.setOnClickListener(this@UpdateDialog)
        }

    }

    /**
     * The clicked view is matched by identity against fresh findViewById lookups. Clicks from any
     * other view fall through and do nothing.
     */
    override fun onClick(view: View?) {
        when (view) {
            findViewById<ImageView>(R.id.update_close_iv) -> {
                dismiss()
            }
            findViewById<TextView>(R.id.update_btn) -> {
                // The listener runs before dismiss, so the install intent is sent while the dialog
                // is still attached.
                mListener.onStartUpdate(view)
                dismiss()
            }
        }
    }

    /**
     * Implemented by the caller to start the install when the update button is pressed.
     */
    interface OnUpdateClickListener {
        fun onStartUpdate(view: View?)
    }
}
