/*
 * Binds each SmsSendItem to a list row showing the formatted receiver phone, the SMS number, edit
 * and delete icons and a repeat marker. The constructor's smsType picks the palette: "sms_scan"
 * gives white icons and white text, and any other value gives the default icons and c_333333 text.
 * In both palettes a field flagged as repeated turns c_F83C29, and the marker shows when either
 * flag is set.
 */
package com.bratator.courier.ui.sms.send

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bratator.courier.R
import com.bratator.courier.bean.other.SmsSendItem
import com.bratator.courier.util.getMobileString
import com.bratator.courier.util.getSmsNumber

class SmsSendAdapter(private val smsType: String) :
        BaseQuickAdapter<SmsSendItem, BaseViewHolder>(R.layout.view_sms_send_item) {

    override fun convert(holder: BaseViewHolder, item: SmsSendItem) {

        // The comparison is exact, so any other string, including an empty one, falls to the else
        // branch.
        if (smsType == "sms_scan") {
            holder.setImageResource(R.id.sms_send_edit_iv, R.drawable.ic_template_edit_white)
            holder.setImageResource(R.id.sms_send_delete_iv, R.drawable.ic_template_delete_white)
            holder.setText(R.id.sms_send_phone_tv, getMobileString(item.receiverPhone))
            // Both outcomes set a color, so a reused row never keeps the previous item's red.
            if (item.phoneRepeat) {
                holder.setTextColorRes(R.id.sms_send_phone_tv, R.color.c_F83C29)
            } else {
                holder.setTextColorRes(R.id.sms_send_phone_tv, R.color.white)
            }

            holder.setText(R.id.sms_send_number_tv, getSmsNumber(item.smsNumber))
            if (item.codeRepeat) {
                holder.setTextColorRes(R.id.sms_send_number_tv, R.color.c_F83C29)
            } else {
                holder.setTextColorRes(R.id.sms_send_number_tv, R.color.white)
            }

        } else {
            holder.setImageResource(R.id.sms_send_edit_iv, R.drawable.ic_template_edit)
            holder.setImageResource(R.id.sms_send_delete_iv, R.drawable.ic_template_delete)
            holder.setText(R.id.sms_send_phone_tv, getMobileString(item.receiverPhone))
            if (item.phoneRepeat) {
                holder.setTextColorRes(R.id.sms_send_phone_tv, R.color.c_F83C29)
            } else {
                holder.setTextColorRes(R.id.sms_send_phone_tv, R.color.c_333333)
            }

            holder.setText(R.id.sms_send_number_tv, getSmsNumber(item.smsNumber))
            if (item.codeRepeat) {
                holder.setTextColorRes(R.id.sms_send_number_tv, R.color.c_F83C29)
            } else {
                holder.setTextColorRes(R.id.sms_send_number_tv, R.color.c_333333)
            }
        }

        // This runs for both palettes, so a row with neither flag hides a marker left over from an
        // earlier bind.
        holder.setVisible(R.id.sms_send_repeat_tv, (item.phoneRepeat || item.codeRepeat))
    }
}
