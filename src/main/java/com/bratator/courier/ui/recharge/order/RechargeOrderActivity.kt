/*
 * Shows a recharge package for confirmation and lets the user pick WeChat or Alipay. It then
 * creates a charge order on the server and hands the returned payment string to the chosen payment
 * app. The order id from that response is kept in a field. When the activity resumes after the
 * payment app, onResume uses it to start polling the recharge list for that order. Polling repeats
 * every 2 seconds until the record leaves status 0 or six responses have arrived, then opens
 * RechargeOrderResultActivity with the record and finishes.
 */
package com.bratator.courier.ui.recharge.order

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Observer

import com.ixvoro.android.netstate.BestNetState
import com.bratator.courier.R
import com.bratator.courier.bean.other.RechargeItem
import com.bratator.courier.bean.request.ChargeRequest
import com.bratator.courier.bean.request.CreateChargeOrderRequest
import com.bratator.courier.common.UILog
import com.bratator.courier.net.NetManager
import com.bratator.courier.ui.base.BaseActivity
import com.bratator.courier.ui.load.LoadingDialog
import com.bratator.courier.util.Title
import com.bratator.courier.util.getMobileString
import com.bratator.courier.util.getUser
import com.bratator.courier.util.isAliPayInstalled
import com.bratator.courier.util.isWXInstall
import com.bratator.courier.util.showLong
import com.bratator.courier.util.showShort
import com.bratator.courier.util.toWebActivity
import com.bratator.courier.util.transform
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicInteger

//微信支付参数
private const val WXPAY_APPID = "YOUR_WECHAT_APP_ID"

class RechargeOrderActivity : BaseActivity() {

    /**
     * Set from the launching intent in initView; its id becomes the order's bundleId, so a missing
     * extra leaves bundleId null.
     */
    private var rechargeItem: RechargeItem? = null

    override fun setLayoutId(): Int {
        return R.layout.activity_recharge_order
    }

    private val activityName = "确认订单"

    companion object {
        const val RECHARGE_ITEM = "rechargeItem"

        /**
         * Passes the item as a Serializable extra, which initView reads back under the same key.
         */
        fun start(context: Context, record: RechargeItem) {
            val starter = Intent(context, RechargeOrderActivity::class.java)
            starter.putExtra(RECHARGE_ITEM, record)
            context.startActivity(starter)
        }
    }

    /**
     * Empty until the user taps a payment row, and onSubmit refuses to go on while it is empty.
     * Its value is sent as payWay and also picks the payment branch after the order is created.
     */
    private var payMethod = ""
    override fun onInitView(savedInstanceState: Bundle?) {
        Title.setBack(this)
        Title.setTitle(this, activityName)
        Title.setRightTitle(this, "充值说明", View.OnClickListener {
            UILog.clickEvent(activityName, "充值说明")
            this.toWebActivity("http://docs.example/discoverweb/article/getdraftarticle/6061b3cb45a143023a98aa3d")
        })
        initView()
        initListener()
    }

    private fun initListener() {
        findViewById<RelativeLayout>(R.id.recharge_order_payment_wechat_click_rl).setOnClickListener {
            UILog.clickEvent(activityName, "微信")
            // Each row sets the method and swaps the two check icons so only the chosen one shows
            // as checked.
            payMethod = "WXONLINE"
            findViewById<ImageView>(R.id.recharge_order_payment_wechat_click_iv).setImageResource(R.drawable.ic_checked)
            findViewById<ImageView>(R.id.recharge_order_payment_alipay_click_iv).setImageResource(R.drawable.ic_uncheck)
        }

        findViewById<RelativeLayout>(R.id.recharge_order_payment_alipay_click_rl).setOnClickListener {
            UILog.clickEvent(activityName, "支付宝")
            payMethod = "ALIONLINE"
            findViewById<ImageView>(R.id.recharge_order_payment_alipay_click_iv).setImageResource(R.drawable.ic_checked)
            findViewById<ImageView>(R.id.recharge_order_payment_wechat_click_iv).setImageResource(R.drawable.ic_uncheck)
        }

        findViewById<Button>(R.id.recharge_order_submit_btn).setOnClickListener { onSubmit() }
    }

    /**
     * Checks run in order: network, chosen method, then whether the matching app is installed. The
     * first failure shows a toast and returns before any request is made.
     */
    private fun onSubmit() {
        if (!BestNetState.available()) {
            showShort(this, "网络异常，请检查后重试!")
            return
        }
        if (TextUtils.isEmpty(payMethod)) {

            showLong(this, "请选择支付方式")
            return
        }
        if (payMethod =="ALIONLINE"){
            if (!isAliPayInstalled(this)){
                showLong(this, "未安装支付宝APP，请安装后再试")
                return
            }
        }
        if (payMethod =="WXONLINE"){
            if (!isWXInstall(this)){
                showLong(this, "未安装微信APP，请安装后再试")
                return
            }
        }
        UILog.clickEvent(activityName, "提交订单-$payMethod")
        val createOrderReq = CreateChargeOrderRequest()
        createOrderReq.bundleId = rechargeItem?.id
        createOrderReq.payWay = payMethod
        // The loading dialog stays up until the create-order response is observed.
        LoadingDialog.showLoading(this)
        NetManager.liveData
            .createChargeOrder(createOrderReq)
            .transform(this@RechargeOrderActivity)
            .observe(this@RechargeOrderActivity, Observer { it ->
                LoadingDialog.dismissLoading()
                it?.let {
                    // Saved so that onResume, which runs when the user comes back from the payment
                    // app, can start polling this order.
                    orderId = it.orderId
                    when (payMethod) {
                        "ALIONLINE" -> {
                            try {
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                // The server's payStr is URL-encoded so its own & and = characters
                                // stay inside the qrcode query value instead of splitting the URI.
                                val str = "alipays://platformapi/startapp?saId=10000007&qrcode=${
                                    URLEncoder.encode(
                                        it.payStr,
                                        "UTF-8"
                                    )
                                }"
                                intent.data = Uri.parse(str)
                                startActivity(intent)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        "WXONLINE" -> {
                            val api = WXAPIFactory.createWXAPI(this, WXPAY_APPID);
                            //将应用的app_id注册到微信
                            api.registerApp(WXPAY_APPID);
                            // A null payStr becomes an empty string, which getWXPayReq turns into
                            // a request with none of its fields set.
                            api.sendReq(getWXPayReq(it.payStr ?: ""))
                        }
                        else -> {
                        }
                    }
                }

            })
    }

    /**
     * Non-null only between a successful order creation and the next onResume, because
     * onRequestOrderStatus clears it.
     */
    private var orderId: String? = null


    private fun onRequestOrderStatus(orderId: String) {
        // Cleared before polling so a later resume does not start a second poll for the same
        // order.
        this.orderId = null
        LoadingDialog.showLoading(this, "请求等待中...")
        // A fresh counter per poll. The same AtomicInteger is passed through each delayed round,
        // so the response count accumulates across requests.
        checkStatus(AtomicInteger(0), orderId)
    }

    /**
     * 每2秒请求一次，最多请求6次
     */

    private fun checkStatus(count: AtomicInteger, orderId: String) {
        // A network failure ends polling on the spot, leaving the user on this screen with no
        // result page.
        if (!BestNetState.available()) {
            LoadingDialog.dismissLoading()
            showShort(this, "网络异常，请检查后重试!")
            return
        }
        val chargeRequest = ChargeRequest()
        chargeRequest.orderId = orderId
        NetManager.liveData.rechargeList(chargeRequest)
            .transform(this)
            .observe(this, Observer { it ->
                count.incrementAndGet()
                val list = it?.list
                // Anything other than exactly one record for the order ends polling silently
                // without opening the result page.
                if (list == null || list.size != 1) {
                    LoadingDialog.dismissLoading()
                    return@Observer
                }
                val record = list[0]
                // Status 0 is treated as still unpaid; any other status, or the sixth response,
                // opens the result. Example: if status stays 0, responses 1 to 5 each schedule
                // another check and response 6 opens the result with status 0. That is about 10
                // seconds of delays plus request time.
                if (record.status != 0 || count.get() == 6) {
                    LoadingDialog.dismissLoading()
                    RechargeOrderResultActivity.start(this, record)
                    finish()
                    return@Observer
                } else {
                    delayCheckStatus(count, orderId)
                }
            })
    }

    private fun delayCheckStatus(count: AtomicInteger, orderId: String) {
        // Each round waits 2000 ms before issuing the next request with the same counter and order
        // id.
        Handler().postDelayed({
            checkStatus(count, orderId)
        }, 2000)
    }

    private fun getWXPayReq(data: String): PayReq {
        // Parses a query-style string: split on &, then each piece is matched by its key prefix
        // and the prefix removed. Example: "appid=a&sign=s&foo=1" gives appId "a" and sign "s";
        // foo is ignored and the other fields stay unset.
        val params = data.split("&")
        val payRequest = PayReq()
        for (param in params) {
            when {
                param.startsWith("appid=") -> payRequest.appId = param.replace("appid=", "")
                param.startsWith("partnerid=") -> payRequest.partnerId =
                    param.replace("partnerid=", "")
                param.startsWith("prepayid=") -> payRequest.prepayId =
                    param.replace("prepayid=", "")
                param.startsWith("package=") -> payRequest.packageValue =
                    param.replace("package=", "")
                param.startsWith("noncestr=") -> payRequest.nonceStr =
                    param.replace("noncestr=", "")
                param.startsWith("timestamp=") -> payRequest.timeStamp =
                    param.replace("timestamp=", "")
                param.startsWith("sign=") -> payRequest.sign = param.replace("sign=", "")
                else -> {
                }
            }
        }
        return payRequest
    }

    /**
     * On a resume before any order is created, orderId is null and nothing happens, so polling
     * only starts on a resume that follows order creation.
     */
    override fun onResume() {
        super.onResume()
        if (!TextUtils.isEmpty(orderId)) {
            onRequestOrderStatus(orderId!!)
        }
    }

    private fun initView() {
        // Without the extra, the count and price labels keep their layout text and rechargeItem
        // stays null.
        intent.getSerializableExtra(RECHARGE_ITEM)?.let {
            rechargeItem = it as RechargeItem
            findViewById<TextView>(R.id.recharge_order_count_tv).text = "短信${rechargeItem?.smsNum}条"
            findViewById<TextView>(R.id.recharge_order_present_price_tv).text = "¥${rechargeItem?.currentPrice}"
        }
        // User labels are filled only when a user is returned; the phone number is shown through
        // getMobileString.
        val user = com.bratator.courier.util.getUser()
        user?.let {
            findViewById<TextView>(R.id.recharge_order_user_name_tv).text = user.username
            findViewById<TextView>(R.id.recharge_order_user_phone_tv).text = getMobileString(user.mobile)
        }
    }
}
