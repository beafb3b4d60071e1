/*
 * A dialog fragment configured through chained setData and setCallback calls. onInitView fills the
 * title and inflates one row per item into a LinearLayout, and each row dismisses the dialog and
 * then reports its index. onStart sizes the window after it exists.
 */
package com.bratator.courier.ui.record

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.bratator.courier.R
import com.bratator.courier.ui.base.BaseFragment

/**
 * 选项对话框：标题加一列选项，点中一项回调它的下标并关闭
 */
class ChooseDialog : BaseFragment() {

    private var title: String? = null

    /**
     * Empty by default, so a dialog shown without setData has a title slot but no rows.
     */
    private var items: List<String> = emptyList()

    /**
     * May stay null; a tap on a row then only dismisses the dialog.
     */
    private var callback: ((index: Int) -> Unit)? = null

    // Call before showing; the values are applied only in onInitView.
    fun setData(title: String, items: List<String>): ChooseDialog {
        this.title = title
        this.items = items
        return this
    }

    fun setCallback(callback: (index: Int) -> Unit): ChooseDialog {
        this.callback = callback
        return this
    }

    override fun onInitView(savedInstanceState: Bundle?) {
        val view = requireView()
        view.findViewById<TextView>(R.id.choose_title_tv).text = title
        view.findViewById<TextView>(R.id.choose_cancel_tv).setOnClickListener { dismissAllowingStateLoss() }
        val list = view.findViewById<LinearLayout>(R.id.choose_list_ll)
        // Cleared first so the rows are not doubled if the view is initialised again.
        list.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        items.forEachIndexed { index, item ->
            val itemView = inflater.inflate(R.layout.view_choose_item, list, false) as TextView
            itemView.text = item
            itemView.setOnClickListener {
                // The dialog is dismissed before the callback runs; the state-loss variant avoids
                // a throw when the host's state has already been saved.
                dismissAllowingStateLoss()
                callback?.invoke(index)
            }
            list.addView(itemView)
        }
    }

    override fun setLayoutId(): Int = R.layout.dialog_choose

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            // Dialog takes 85% of the screen width, as ModifyDialog does
            val attributes = attributes
            // For example, a 1080 px wide screen gives a dialog 918 px wide.
            attributes.width = (resources.displayMetrics.widthPixels * 0.85).toInt()
            attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
            setAttributes(attributes)
        }
    }
}
