/*
 * A dialog that asks the user to accept or decline an agreement and reports the choice to one
 * listener. Tapping the info text opens the agreement page through toWebActivity, using the
 * context given to the constructor. Either button notifies the listener first and then closes the
 * dialog. Back presses and outside touches are both disabled.
 */
package com.bratator.courier.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window

import com.bratator.courier.R
import com.bratator.courier.util.toWebActivity

import kotlinx.android.synthetic.main.dialog_user_agree.*

class UserAgreeDialog : Dialog {

    constructor(context: Context) : super(context, R.style.FddDialog) {
        mContext = context

    }

    // Used to open the agreement page, and assigned in the only constructor.
    private val mContext: Context

    private var clickAgreeListener: OnClickAgreeListener? = null

    fun setOnClickAgreeListener(listener: OnClickAgreeListener) {
        this.clickAgreeListener = listener
    }

    interface OnClickAgreeListener {
        fun onAgreeClick()
        fun onDisAgreeClick()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_user_agree)

        setCanceledOnTouchOutside(false)
        // With cancel disabled as well, the dialog closes only through the agree or disagree
        // buttons.
        setCancelable(false)
        user_agree_info_tv.setOnClickListener {
            toWebActivity(mContext, "http://doc.example/discoverweb/article/getdraftarticle/6061b38b71897f040904ecc3")
        }

        user_agree_btn.setOnClickListener {
            // The listener runs before dismiss, while the dialog is still showing. If no listener
            // is set, the dialog simply closes.
            clickAgreeListener?.onAgreeClick()
            dismiss()
        }

        user_disagree_btn.setOnClickListener {
            clickAgreeListener?.onDisAgreeClick()
            dismiss()
        }
    }

}
