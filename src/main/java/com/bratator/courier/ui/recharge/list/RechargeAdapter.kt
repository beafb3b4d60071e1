/*
 * Binds each RechargeItem to a view_recharge_item row: the SMS count, an optional tag label, the
 * current and original prices with a ¥ prefix, and the slogan as the buy button's text. The
 * original price is drawn struck through.
 */
package com.bratator.courier.ui.recharge.list

import android.graphics.Paint
import android.text.TextUtils
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bratator.courier.R
import com.bratator.courier.bean.other.RechargeItem

class RechargeAdapter : BaseQuickAdapter<RechargeItem, BaseViewHolder>(R.layout.view_recharge_item) {
    override fun convert(holder: BaseViewHolder, item: RechargeItem) {
        holder.setText(R.id.recharge_sms_count_tv, "短信${item.smsNum}条")
        // A null or empty tag hides the label. Because rows are recycled, both branches set the
        // visibility so a reused row never keeps the previous item's tag.
        if (TextUtils.isEmpty(item.tag)) {
            holder.setGone(R.id.recharge_sms_price_type_tv, true);
        } else {
            holder.setGone(R.id.recharge_sms_price_type_tv, false).setText(
                R.id.recharge_sms_price_type_tv, item.tag
            )

        }
        holder.setText(R.id.recharge_sms_present_prince_tv, "¥" + item.currentPrice)
        holder.setText(R.id.recharge_sms_original_prince_tv, "¥" + item.originalPrice)
        holder.setText(R.id.recharge_buy_btn, item.slogan)
        var textView =
            holder.getView<TextView>(R.id.recharge_sms_original_prince_tv)
        val paint = textView.paint
        // OR adds the strike-through flag and keeps the existing paint flags; repeating it on a
        // recycled row changes nothing.
        paint.flags = paint.flags or Paint.STRIKE_THRU_TEXT_FLAG

    }

}
