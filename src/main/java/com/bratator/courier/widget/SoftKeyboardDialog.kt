/*
 * A full-screen dialog that only the close icon or a key can dismiss. It shows the given key
 * strings in a grid with mSpanCount columns. Tapping a key passes its string to the listener and
 * then dismisses the dialog, while the close icon dismisses it with no result. The title, keys and
 * span count are fixed when the dialog is built and are applied in onCreate.
 */
package com.bratator.courier.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bratator.courier.R

import java.util.ArrayList

/**
 * 自定义软键盘
 */
class SoftKeyboardDialog(
    context: Context,
    private var mTitle: String?,
    private var mKeyData: ArrayList<String>,
    private var mSpanCount: Int, listener: OnItemSelectedClickListener
) : Dialog(context, R.style.FddDialog) {
    interface OnItemSelectedClickListener {
        fun onResult(item: String)
    }

    private var clickListener = listener


    /**
     * Each key string is shown in keyboard_value_tv of the item layout.
     */
    class SoftKeyboardAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.view_soft_keyboard_item) {
        override fun convert(holder: BaseViewHolder, item: String) {
            holder.setText(R.id.keyboard_value_tv, item)
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This has to come before setContentView, because requesting a window feature after
        // content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_soft_keyboard)

        // Back presses and outside touches are ignored.
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        // The transparent background and the MATCH_PARENT size let the layout's own drawing fill
        // the screen.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)


        findViewById<TextView>(R.id.keyboard_title_tv).text = mTitle

        val keyboardAdapter = SoftKeyboardAdapter()


        findViewById<RecyclerView>(R.id.keyboard_recycler_view).layoutManager =
                GridLayoutManager(context, mSpanCount)


        findViewById<RecyclerView>(R.id.keyboard_recycler_view).adapter = keyboardAdapter


        // Clicks read the key from mKeyData by position, so position 3 returns mKeyData[3], and
        // the grid order has to match this list.
        keyboardAdapter.data = mKeyData

        keyboardAdapter.notifyDataSetChanged()

        findViewById<ImageView>(R.id.keyboard_close_iv).setOnClickListener {
            dismiss()
        }

        keyboardAdapter.setOnItemClickListener { adapter, view, position ->
            clickListener.onResult(mKeyData[position])
            dismiss()
        }


    }
}
