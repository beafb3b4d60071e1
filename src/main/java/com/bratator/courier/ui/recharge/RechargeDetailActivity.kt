/*
 * Shows the details of one charge record. start puts the record into the intent as a Serializable
 * extra, and onInitView reads it back and fills the views. The pay-way and status codes are turned
 * into labels, and unrecognised codes leave the text empty.
 */
package com.bratator.courier.ui.recharge

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.bratator.courier.R
import com.bratator.courier.bean.response.ChargeRecord
import com.bratator.courier.ui.base.BaseActivity
import com.bratator.courier.util.Title
import com.bratator.courier.util.format
import kotlinx.android.synthetic.main.activity_recharge_detail.*
import org.joda.time.DateTime

class RechargeDetailActivity : BaseActivity() {

    companion object {

        /**
         * Extra key written by start and read by onInitView.
         */
        const val CHARGE_RECORD = "chargeRecord"

        fun start(context: Context, record: ChargeRecord) {
            val intent = Intent(context, RechargeDetailActivity::class.java)

            intent.putExtra(CHARGE_RECORD, record)

            context.startActivity(intent)
        }
    }

    override fun setLayoutId(): Int = R.layout.activity_recharge_detail

    override fun onInitView(savedInstanceState: Bundle?) {
        Title.setBack(this)
        Title.setTitle(this, "充值详情")

        // If the extra is missing, every view keeps its layout text.
        intent.getSerializableExtra(CHARGE_RECORD)?.let {
            val chargeRecord = it as ChargeRecord

            tvOrderId.text = chargeRecord.orderId

            try {
                // A createTime that DateTime cannot parse is caught below, and the time view is
                // left unchanged.
                chargeRecord.createTime?.let { DateTime(it) }?.let { tvCreateTime.text = it.format("yyyy/MM/dd HH:mm") }
            }catch (e: Exception) {
                e.printStackTrace()
            }

            // Only the two online pay-way codes get a label. Any other value, null included, shows
            // nothing.
            tvPayWay.text = when(chargeRecord.payWay) {
                "ALIONLINE"-> "支付宝"
                "WXONLINE"-> "微信"
                else -> ""
            }

            tvAmount.text = "${chargeRecord.price}元"

            tvStatus.text = when(chargeRecord.status) {
                0-> "未支付"
                1-> "支付成功"
                2-> {
                    // The error message is written only for failed payments with a non-empty
                    // errMsg. Otherwise tvErrorMsg keeps its layout text.
                    if(!TextUtils.isEmpty(chargeRecord.errMsg)) tvErrorMsg.text = chargeRecord.errMsg
                    "支付失败"
                }
                else -> ""
            }
        }
    }
}
