/*
 * Binds each MessageRecord to a view_message_record_item row, showing one of three status labels,
 * an optional detail line, an optional shelf number, the phone number, content and send time. Rows
 * are recycled, so every branch sets each view it touches to a definite state.
 */
package com.bratator.courier.ui.record

import android.text.TextUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bratator.courier.R
import com.bratator.courier.bean.response.MessageRecord
import com.bratator.courier.util.endOfDay
import com.bratator.courier.util.format
import com.bratator.courier.util.getMobileString
import com.bratator.courier.util.startOfDay
import org.joda.time.DateTime

/**
 * 短信记录适配器
 */
class MessageRecordAdapter : BaseQuickAdapter<MessageRecord, BaseViewHolder>(R.layout.view_message_record_item) {
    override fun convert(holder: BaseViewHolder, item: MessageRecord) {
        if (item.status == "success") {
            holder.setVisible(R.id.tvStatusFailed, false)
                .setVisible(R.id.tvStatusSending, false)
                .setVisible(R.id.tvStatusSuccess, true)
            holder.setVisible(R.id.tvStatusDetail, true)
                .setText(
                    R.id.tvStatusDetail,
                    String.format(context.getString(R.string.holder_send_sms_count), item.smsCount)
                )
                .setTextColorRes(R.id.tvStatusDetail, R.color.colorPrimary)
        } else if (item.status == "sending") {
            holder.setVisible(R.id.tvStatusSuccess, false)
                .setVisible(R.id.tvStatusFailed, false)
                .setVisible(R.id.tvStatusSending, true)
            // The text is cleared as well as hidden, so a recycled row keeps no detail from an
            // earlier item.
            holder.setVisible(R.id.tvStatusDetail, false)
                .setText(R.id.tvStatusDetail, null)
        } else {
            // Any status other than "success" or "sending", null included, is shown as failed.
            holder.setVisible(R.id.tvStatusSuccess, false)
                .setVisible(R.id.tvStatusSending, false)
                .setVisible(R.id.tvStatusFailed, true)
            // An empty or null failInfo hides the detail; otherwise it shows in parentheses, e.g.
            // "(busy)", in the c_FF4644 color.
            if (TextUtils.isEmpty(item.failInfo)) {
                holder.setVisible(R.id.tvStatusDetail, false)
                    .setText(R.id.tvStatusDetail, null)
            } else {
                holder.setVisible(R.id.tvStatusDetail, true)
                    .setText(R.id.tvStatusDetail, "(" + item.failInfo + ")")
                    .setTextColorRes(R.id.tvStatusDetail, R.color.c_FF4644)
            }
        }
        if (TextUtils.isEmpty(item.shelfNumber)) {
            holder.setVisible(R.id.tvSmallCode, false)
        } else {
            holder.setVisible(R.id.tvSmallCode, true)
                .setText(R.id.tvSmallCode, item.shelfNumber)
        }
        holder.setText(R.id.tvPhoneNumber, getMobileString(item.phoneNumber))
            .setText(R.id.tvContent, item.content)
            .setText(R.id.tvTime, null)
        try {
            val sendDate = item.sendDate
            if (sendDate != null) {
                val dateTime = DateTime(sendDate)
                val now = DateTime.now()
                // Only times strictly between today's bounds show as HH:mm, e.g. 14:05; a time
                // equal to either bound, or on another day, shows as MM-dd.
                val formatPattern =
                    if (dateTime.isAfter(startOfDay(now)) && dateTime.isBefore(endOfDay(now))) "HH:mm" else "MM-dd"
                holder.setText(R.id.tvTime, format(dateTime, formatPattern))
            }
        } catch (e: Exception) {
            // Errors from building the DateTime or formatting are only logged, and the row keeps
            // an empty time.
            e.printStackTrace()
        }
    }
}
