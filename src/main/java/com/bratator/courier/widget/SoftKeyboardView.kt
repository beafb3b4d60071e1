/*
 * A custom keyboard panel that shows a title and a grid of string keys and reports taps to one
 * listener. Every constructor inflates the layout and wires the close, delete and key-tap
 * handlers. refreshKeyboardView then sets the title, the column count and the key list. A key tap
 * looks up its label by position in mKeyData, and that same list is handed to the adapter as its
 * data, so labels and cells line up.
 */
package com.bratator.courier.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout

import androidx.recyclerview.widget.GridLayoutManager

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bratator.courier.R

import kotlinx.android.synthetic.main.view_soft_keyboard.view.*

class SoftKeyboardView : RelativeLayout {

    private var mContext: Context? = null

    private var mKeyData: ArrayList<String>? = null

    // Only one listener is held, so setting a new one replaces the old. With none set, every tap
    // is ignored.
    private var listener: OnItemSelectedClickListener? = null

    fun setOnItemSelectedClickListener(listener: OnItemSelectedClickListener) {
        this.listener = listener
    }

    interface OnItemSelectedClickListener {
        fun onClickKey(item: String)
        fun onClickDelete()
        fun onDismiss()
    }

    private var listAdapter: SoftKeyboardAdapter? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initLayout(context)
    }

    // Safe to call repeatedly, since each call builds a new GridLayoutManager; for example,
    // spanCount 3 lays the keys out in three columns. A null keyData leaves the adapter's previous
    // keys on screen while mKeyData becomes null, so taps on them then do nothing.
    fun refreshKeyboardView(title: String?, keyData: ArrayList<String>?, spanCount: Int) {
        keyboard_title_tv.text = title
        mKeyData = keyData

        keyboard_recycler_view.layoutManager = GridLayoutManager(context, spanCount)
        keyboard_recycler_view.adapter = listAdapter
        if (mKeyData != null && listAdapter != null) {
            listAdapter?.data = mKeyData!!
        }

    }


    // Runs from every constructor, so the child views and the adapter exist before
    // refreshKeyboardView is called.
    private fun initLayout(context: Context) {
        mContext = context
        LayoutInflater.from(context).inflate(R.layout.view_soft_keyboard, this)
        keyboard_close_iv.setOnClickListener {
            listener?.onDismiss()
        }
        keyboard_delete_iv.setOnClickListener {
            listener?.onClickDelete()
        }

        listAdapter = SoftKeyboardAdapter(R.layout.view_soft_keyboard_item)
        listAdapter?.setOnItemClickListener { adapter, view, position ->
            if (mKeyData != null) {
                // The position indexes mKeyData, which is the list refreshKeyboardView gave the
                // adapter, so the label passed on matches the tapped cell.
                listener?.onClickKey(mKeyData!![position])
            }
        }

    }


    class SoftKeyboardAdapter(layoutResId: Int) : BaseQuickAdapter<String, BaseViewHolder>(layoutResId) {
        override fun convert(holder: BaseViewHolder, item: String) {
            holder.setText(R.id.keyboard_value_tv, item)
        }
    }
}
