/*
 * Binds each MessageRecord row: the phone text comes from getMobileString and the number text from
 * getSmsNumber. Each text turns color c_F83C29 when its own repeat flag is set, otherwise
 * c_333333.
 */
package com.bratator.courier.ui.sms.resend

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bratator.courier.R
import com.bratator.courier.bean.response.MessageRecord
import com.bratator.courier.util.getMobileString
import com.bratator.courier.util.getSmsNumber

class SmsResendNumberAdapter :
    BaseQuickAdapter<MessageRecord, BaseViewHolder>(R.layout.view_sms_resend_number_item) {

    override fun convert(holder: BaseViewHolder, item: MessageRecord) {
        holder.setText(R.id.sms_resend_phone_tv, getMobileString(item.phoneNumber))

        if (item.phoneRepeat) {
            holder.setTextColorRes(R.id.sms_resend_phone_tv, R.color.c_F83C29)
        } else {
            holder.setTextColorRes(R.id.sms_resend_phone_tv, R.color.c_333333)
        }

        holder.setText(R.id.sms_resend_number_tv, getSmsNumber(item.smsNumber))

        if (item.codeRepeat) {
            holder.setTextColorRes(R.id.sms_resend_number_tv, R.color.c_F83C29)
        } else {
            holder.setTextColorRes(R.id.sms_resend_number_tv, R.color.c_333333)
        }

        // The repeat label shows when either flag is set, so a row whose number alone clashes
        // still shows it.
        holder.setVisible(R.id.sms_resend_repeat_tv, item.phoneRepeat || item.codeRepeat)
    }
}
