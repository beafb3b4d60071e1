/*
 * Binds each MessageRecord to a row of view_sms_record_item. Each row shows a check icon from
 * isCheck, the phone number passed through getMobileString, the shelf number and the send time. It
 * also shows the content text and, when present, a failure reason.
 */
package com.bratator.courier.ui.sms.resend

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bratator.courier.R
import com.bratator.courier.bean.response.MessageRecord
import com.bratator.courier.util.endOfDay
import com.bratator.courier.util.format
import com.bratator.courier.util.getMobileString
import com.bratator.courier.util.startOfDay
import org.joda.time.DateTime

class SmsResendAdapter : BaseQuickAdapter<MessageRecord, BaseViewHolder>(R.layout.view_sms_record_item) {

    override fun convert(helper: BaseViewHolder, item: MessageRecord) {
        helper.setImageResource(R.id.sms_record_check_iv, if (item.isCheck) R.drawable.ic_checked else R.drawable.ic_uncheck)

        helper.setText(R.id.sms_record_phone_tv, item.phoneNumber.getMobileString())
        helper.setText(R.id.sms_record_number_tv, item.shelfNumber)
        // Cleared first, so a recycled row never keeps an earlier record's date when sendDate is
        // null or formatting throws.
        helper.setText(R.id.sms_record_date_tv, "")
        try {
            val sendDate = item.sendDate
            // A record with no sendDate shows an empty date text.
            if (sendDate != null) {
                val dateTime = DateTime(sendDate)
                val nowDateTime = DateTime.now()
                // Times strictly inside today show hour and minute, and anything else shows month
                // and day; a record sent at 09:15 today reads 09:15.
                helper.setText(R.id.sms_record_date_tv,
                        dateTime.format(
                                if (dateTime.isAfter(startOfDay(nowDateTime)) && dateTime.isBefore(endOfDay(nowDateTime))) {
                                    "HH:mm"
                                } else {
                                    "MM-dd"
                                }
                        ))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The failure reason is hidden when null or empty; otherwise it is shown wrapped in
        // parentheses.
        if (item.failInfo.isNullOrEmpty()) {
            helper.setGone(R.id.sms_record_fail_reason_tv, true)
        } else {
            helper.setGone(R.id.sms_record_fail_reason_tv, false)
            helper.setText(R.id.sms_record_fail_reason_tv, "(" + item.failInfo + ")")
        }
        helper.setText(R.id.sms_record_content_tv, item.content.toString())
    }
}
