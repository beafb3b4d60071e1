/*
 * Shows a one-field edit dialog whose title, hint and input filters are set through chained calls,
 * which must run before onInitView reads them. On confirm, the trimmed text goes to the caller's
 * callback if it is not blank. The callback returns LiveData, and the dialog closes itself only
 * when that LiveData emits true, so the caller decides when the edit is finished.
 */
package com.bratator.courier.ui.personal

import android.os.Bundle
import android.text.InputFilter
import android.view.ViewGroup
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.bratator.courier.R
import com.bratator.courier.ui.base.BaseFragment
import com.bratator.courier.util.showShort
import kotlinx.android.synthetic.main.dialog_modify.*

class ModifyDialog : BaseFragment() {

    private var title: String? = null

    private var hint: String? = null

    private var filters: Array<InputFilter>? = null

    // Returning LiveData lets the result arrive later; if no callback is set, confirm only
    // validates the text.
    private var callback: ((text: String) -> LiveData<Boolean>)? = null

    fun setData(title: String, hint: String? = null, filters: Array<InputFilter>? = null): ModifyDialog {
        this.title = title
        this.hint = hint
        this.filters = filters

        return this
    }

    fun setCallback(callback: (text: String) -> LiveData<Boolean>): ModifyDialog {
        this.callback = callback
        return this
    }

    override fun onInitView(savedInstanceState: Bundle?) {
        tvTitle.text = title

        tvCancel.setOnClickListener { dismissAllowingStateLoss() }

        filters?.let { etEdit.filters = it }

        hint?.let { etEdit.hint = it }

        tvConfirm.setOnClickListener {
            val text = etEdit.text.toString().trim()
            if (text.isBlank()) {
                showShort(context, R.string.tip_input)
                return@setOnClickListener
            }

            callback?.let {
                val data = it.invoke(text)
                // The fragment is the lifecycle owner; false or null leaves the dialog open so the
                // user can try again.
                data.observe(this, Observer { success -> if (success == true) dismissAllowingStateLoss() })
            }
        }
    }

    override fun setLayoutId(): Int = R.layout.dialog_modify

    override fun onStart() {
        super.onStart()

        dialog?.apply {
            // Only Cancel or a true result closes the dialog, so a back press or an outside tap
            // does not.
            setCancelable(false)
            window!!.apply {
                // Dialog takes 85% of the screen width
                val attributes = attributes
                val logicalScreenWidth = resources.displayMetrics.widthPixels
                // For example, a screen 1080 pixels wide gives a dialog 918 pixels wide.
                attributes.width = (logicalScreenWidth * 0.85).toInt()
                attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
                setAttributes(attributes)
            }
        }
    }

}
