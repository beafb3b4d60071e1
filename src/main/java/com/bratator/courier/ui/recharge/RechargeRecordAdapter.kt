/*
 * Binds each ChargeRecord to a list row: its creation time as "MM/dd HH:mm", its SMS count over
 * its price, and a status label whose text and colour come from a numeric status code.
 */
package com.bratator.courier.ui.recharge

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bratator.courier.R
import com.bratator.courier.bean.response.ChargeRecord
import com.bratator.courier.util.format
import org.joda.time.DateTime

class RechargeRecordAdapter(layoutResId: Int) : BaseQuickAdapter<ChargeRecord, BaseViewHolder>(layoutResId) {
    override fun convert(holder: BaseViewHolder, item: ChargeRecord) {
        // The time is cleared first so a recycled holder never shows a previous row's time when
        // createTime is null or conversion throws.
        holder.setText(R.id.tvTime, "")
        // Building a DateTime from createTime can throw for unsupported values; the exception is
        // only printed and the time stays blank.
        try {
            item.createTime?.run {
                holder.setText(R.id.tvTime, DateTime(this).format("MM/dd HH:mm"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Shown as "smsNum/price"; for example, 100 and 10 display as "100/10".
        holder.setText(R.id.tvprice, "${item.smsNum}/${item.price}")
        // Codes 0, 2 and 1 map to unpaid, failed and successful, coloured grey, red and dark. Any
        // other value hides the label.
        when (item.status) {
            0 -> {
                holder.setText(R.id.tvstatus, "未支付")
                    .setTextColorRes(R.id.tvstatus, R.color.c_999999)
                    .setVisible(R.id.tvstatus, true)
            }
            2 -> {
                holder.setText(R.id.tvstatus, "支付失败")
                    .setTextColorRes(R.id.tvstatus, R.color.c_FF4644)
                    .setVisible(R.id.tvstatus, true)
            }
            1 -> {
                holder.setText(R.id.tvstatus, "支付成功")
                    .setTextColorRes(R.id.tvstatus, R.color.c_333333)
                    .setVisible(R.id.tvstatus, true)
            }
            else -> {
                holder.setVisible(R.id.tvstatus, false)
            }
        }
    }
}
