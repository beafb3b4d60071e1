/*
 * Shows a full-screen dialog with a three-column grid of sign strings, highlighting the one equal
 * to the current selection. Picking a cell reports that string through the listener and closes the
 * dialog. The close icon closes it without a callback, and tapping outside or pressing back does
 * nothing. getSignList wraps the strings into SmsSign entries in the same order, which lets the
 * click handler read signList by adapter position.
 */
package com.bratator.courier.ui.sms.template.neworedit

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
import com.bratator.courier.bean.other.SmsSign

/**
 * 短信签名选择弹窗
 */
class SmsSignDialog(
    context: Context,
    selectSign: String,
    signs: ArrayList<String>,
    listener: OnItemSelectedClickListener
) : Dialog(context, R.style.FddDialog) {

    interface OnItemSelectedClickListener {
        fun onResult(item: String)
    }

    private var listAdapter: SmsSignAdapter? = null
    /**
     * Used only when the list is built; it is not updated when a cell is tapped, since the dialog
     * closes right away.
     */
    private var signSelected = selectSign
    private var signList = signs
    private var clickListener = listener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_sms_sign)
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val tvTitle = findViewById<TextView>(R.id.sms_sign_title_tv)
        tvTitle.text = "请选择短信签名"
        listAdapter = SmsSignAdapter()
        val mRecyclerView = findViewById(R.id.sms_sign_recycler_view) as RecyclerView
        mRecyclerView.layoutManager = GridLayoutManager(context, 3)
        mRecyclerView.adapter = listAdapter
        listAdapter?.data = getSignList(signList)
        listAdapter?.notifyDataSetChanged()
        findViewById<ImageView>(R.id.sms_sign_close_iv).setOnClickListener {
            dismiss()
        }
        // Position i indexes signList directly, which holds because getSignList creates exactly
        // one entry per string in the same order.
        listAdapter?.setOnItemClickListener { _, _, i ->
            clickListener.onResult(signList[i])
            dismiss()
        }
    }

    private fun getSignList(signList: ArrayList<String>): MutableList<SmsSign> {
        val list = ArrayList<SmsSign>()
        for (i in signList.indices) {
            val s = signList[i]
            // The empty check keeps an empty selection from marking an empty string in the list. A
            // non-empty selection marks every entry equal to it, so duplicates are all
            // highlighted.
            if (signSelected.isNotEmpty()) {
                list.add(SmsSign(s, signSelected == s))
            } else {
                list.add(SmsSign(s, false))
            }
        }
        return list
    }

    class SmsSignAdapter :
        BaseQuickAdapter<SmsSign, BaseViewHolder>(R.layout.view_sms_sign_item) {
        override fun convert(holder: BaseViewHolder, item: SmsSign) {
            holder.setText(R.id.sms_sign_value_tv, item.sign)
            // Both branches set the text colour and background, since a recycled holder keeps the
            // styling of the item it last showed.
            if (item.select) {
                holder.setTextColor(R.id.sms_sign_value_tv, Color.parseColor("#F29E3C"))
                holder.setBackgroundResource(
                    R.id.sms_sign_value_tv,
                    R.drawable.bg_border_orange_in_white_3r
                )
            } else {
                holder.setTextColor(R.id.sms_sign_value_tv, Color.parseColor("#999999"))
                holder.setBackgroundResource(
                    R.id.sms_sign_value_tv,
                    R.drawable.bg_border_cc_in_white_3r
                )
            }
        }
    }
}
