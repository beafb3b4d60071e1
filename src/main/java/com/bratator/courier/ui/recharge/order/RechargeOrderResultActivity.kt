/*
 * Shows the outcome of a recharge order from the ChargeRecord passed in its intent, choosing image
 * and text by the record's status. Status 1 is success and status 0 is pending payment. Any other
 * value is a failure, shown with the server's error message or a fallback. The title's right
 * action opens the recharge history screen.
 */
package com.bratator.courier.ui.recharge.order

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bratator.courier.R
import com.bratator.courier.bean.response.ChargeRecord
import com.bratator.courier.ui.base.BaseActivity
import com.bratator.courier.ui.recharge.RechargeConsumeActivity
import com.bratator.courier.util.Title

import org.greenrobot.eventbus.EventBus

class RechargeOrderResultActivity : BaseActivity() {
    override fun setLayoutId(): Int {
        return R.layout.activity_recharge_order_result
    }

    private val activityTitle = "确认订单"

    companion object {
        const val RECORD = "record"

        /**
         * Callers pass the record as a Serializable extra; onInitView reads it back under RECORD.
         */
        fun start(context: Context, record: ChargeRecord) {
            val orderResultIntent = Intent(context, RechargeOrderResultActivity::class.java)
            orderResultIntent.putExtra(RECORD, record)
            context.startActivity(orderResultIntent)
        }
    }

    override fun onInitView(savedInstanceState: Bundle?) {
        Title.setBack(this)
        Title.setTitle(this, activityTitle)
        Title.setRightTitle(this, "历史充值订单", View.OnClickListener {
            startActivity(Intent(this, RechargeConsumeActivity::class.java))
        })

        // With no extra, none of the status views are changed.
        intent.getSerializableExtra(RECORD)?.let {
            val record = it as ChargeRecord
            when {
                record.status == 1 -> {
                    // Only a successful recharge posts the string resource id of the refresh event
                    // on the default EventBus; pending and failed results post nothing.
                    EventBus.getDefault().post(R.string.event_refresh_home_view)
                    findViewById<ImageView>(R.id.ivBg).setImageResource(R.drawable.bg_recharge_result_success)
                }
                record.status == 0 -> {
                    findViewById<TextView>(R.id.tvErrorMsg).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.recharge_order_result_tv).text = "待支付"
                    findViewById<ImageView>(R.id.ivBg).setImageResource(R.drawable.bg_recharge_result_unpaid)
                }
                else -> {
                    findViewById<TextView>(R.id.tvErrorMsg).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.recharge_order_result_tv).text = "充值失败"
                    findViewById<ImageView>(R.id.ivBg).setImageResource(R.drawable.bg_recharge_result_failed)
                    // An empty or null errMsg falls back to a fixed failure prompt.
                    if (TextUtils.isEmpty(record.errMsg)) {
                        findViewById<TextView>(R.id.tvErrorMsg).text = "支付失败，请重新支付"
                    } else {
                        findViewById<TextView>(R.id.tvErrorMsg).text = record.errMsg
                    }
                }
            }
        }
    }

}
