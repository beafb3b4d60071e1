/*
 * Shows one MessageRecord passed in through the intent and lets the user send it again, either as
 * a direct resend of that record or as a new send with a chosen template. onInitView fills the
 * views and asks the template presenter for a template. Both buttons go through
 * onPreResendSmsList, which sets the counts and opens SmsResendConfirmDialog. That dialog's
 * callbacks come back into this activity, and results from the template and number screens update
 * the open dialog through refreshConfirmDialog. A confirmed send calls NetManager; on success it
 * saves smsCode04, posts a refresh event and finishes, and error code 30005 opens a recharge
 * prompt.
 */
package com.bratator.courier.ui.sms.record

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.ixvoro.android.netstate.BestNetState
import com.bratator.courier.R
import com.bratator.courier.bean.other.SmsNumber
import com.bratator.courier.bean.other.SmsResendConfirm
import com.bratator.courier.bean.other.SmsSendItem
import com.bratator.courier.bean.request.ResendSmsRequest
import com.bratator.courier.bean.request.SmsSendRequest
import com.bratator.courier.bean.response.MessageRecord
import com.bratator.courier.bean.response.SmsTempItem
import com.bratator.courier.common.Preference
import com.bratator.courier.common.UILog
import com.bratator.courier.net.NetManager
import com.bratator.courier.net.NetScheduler
import com.bratator.courier.ui.base.BaseActivity
import com.bratator.courier.ui.load.LoadingDialog
import com.bratator.courier.ui.recharge.list.RechargeActivity
import com.bratator.courier.ui.sms.resend.SmsResendConfirmDialog
import com.bratator.courier.ui.sms.resend.SmsResendNumberActivity
import com.bratator.courier.ui.sms.template.SmsTemplateContract
import com.bratator.courier.ui.sms.template.SmsTemplatePresenter
import com.bratator.courier.ui.sms.template.manage.SmsTempManageActivity
import com.bratator.courier.util.Title
import com.bratator.courier.util.callPhone
import com.bratator.courier.util.checkCallPhonePermissions
import com.bratator.courier.util.fromJson
import com.bratator.courier.util.getKeyForSmsCode01
import com.bratator.courier.util.getKeyForSmsCode02
import com.bratator.courier.util.getKeyForSmsCode03
import com.bratator.courier.util.getKeyForSmsCode04
import com.bratator.courier.util.getMobileString
import com.bratator.courier.util.getSmsNumber
import com.bratator.courier.util.getTemplateContentLength
import com.bratator.courier.util.isTemplateContainedNumber
import com.bratator.courier.util.requestCallPhonePermissions
import com.bratator.courier.util.showLong
import com.bratator.courier.util.showShort
import com.bratator.courier.util.toJson
import com.google.gson.reflect.TypeToken
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_sms_record_detail.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as both the confirm dialog's click listener and the template presenter's view, so callbacks
 * from both land here and work on the shared fields below.
 */
class SmsRecordDetailActivity : BaseActivity(), SmsResendConfirmDialog.OnSmsResendClickListener, SmsTemplateContract.View {

    private val activityName: String = "短信详情"

    /**
     * The four stored codes go through the Preference delegate under the keys from
     * getKeyForSmsCode01 to 04, with "" as the default; this class writes back only lastSmsCode04,
     * and only after a successful send.
     */
    private var lastSmsCode01: String by Preference(getKeyForSmsCode01(), "")
    private var lastSmsCode02: String by Preference(getKeyForSmsCode02(), "")
    private var lastSmsCode03: String by Preference(getKeyForSmsCode03(), "")
    private var lastSmsCode04: String by Preference(getKeyForSmsCode04(), "")

    /**
     * Working copy of the fourth code: it is reset from lastSmsCode04 on every resend attempt and
     * saved back only on success, so cancelling the dialog leaves the stored value as it was.
     */
    private var smsCode04 = ""

    /**
     * Either "direct_resend" or "change_resend", as set by onPreResendSmsList.
     */
    private var type = ""
    private var phoneCount = 0
    /**
     * Billed message count shown in the dialog title; refreshConfirmDialog sets it to 0 when no
     * template is selected.
     */
    private var smsCount = 0

    /**
     * In change_resend mode on a record without a shelf number, this holds that one record;
     * otherwise it is empty. A result from SmsResendNumberActivity replaces the whole list. Its
     * size goes to the dialog, and whether it is empty decides if onNewNumberClick opens the
     * number screen and which record onConfirmClick sends.
     */
    private var smsSelectNoNumberList = ArrayList<MessageRecord>()

    /**
     * Request codes that onActivityResult uses to tell the template result apart from the number
     * result.
     */
    private val templateReqCode = 100
    private val smsCodeReqCode = 101

    private var confirmDialog: SmsResendConfirmDialog? = null
    private var smsTemplate: SmsTempItem? = null

    private var record: MessageRecord? = null

    companion object {

        const val MESSAGE_RECORD = "messageRecord"

        const val REQUEST_CODE = 102

        /**
         * The record travels as a Serializable extra under MESSAGE_RECORD, and onInitView reads it
         * back.
         */
        fun start(context: Context, messageRecord: MessageRecord) {
            val intent = Intent(context, SmsRecordDetailActivity::class.java)
            intent.putExtra(MESSAGE_RECORD, messageRecord)
            context.startActivity(intent)
        }
    }

    override fun onInitView(savedInstanceState: Bundle?) {

        Title.setBack(this)
        Title.setTitle(this, "短信详情")

        // Unregistered in onDestroy; posted events reach onEvent on the main thread.
        EventBus.getDefault().register(this)

        tvPhone.setOnClickListener {
            UILog.clickEvent(activityName, "拨号")
            val phone = tvPhone.text.toString()
            if (TextUtils.isEmpty(phone)) {
                return@setOnClickListener
            }
            // Without the call permission, the first tap only requests it; the user has to tap
            // again to dial.
            if (checkCallPhonePermissions(this)) {
                callPhone(this, phone)
            } else {
                requestCallPhonePermissions(this)
            }
        }

        // If the extra is missing, the views keep their layout defaults, record stays null and no
        // template is requested.
        val messageRecord = intent.getSerializableExtra(MESSAGE_RECORD)
        if (messageRecord != null) {
            record = messageRecord as MessageRecord
            // An empty phone number or shelf number hides the whole row instead of showing a blank
            // value.
            if (TextUtils.isEmpty(record!!.phoneNumber)) {
                rlPhone.visibility = View.GONE
            } else {
                tvPhone.text = getMobileString(record!!.phoneNumber)
            }
            if (TextUtils.isEmpty(record!!.shelfNumber)) {
                rlNumber.visibility = View.GONE
            } else {
                tvNumber.text = record!!.shelfNumber
            }
            // Any status other than "success" or "sending" is shown as a failure with failInfo.
            // That is the only branch that shows the resend button; the success branch shows the
            // billed count, for example 计费2条 for smsCount 2.
            when (record!!.status) {
                "success" -> {
                    tvStatus.text = "发送成功"
                    tvStatus.setTextColor(Color.parseColor("#40C837"))
                    ivStatus.setImageResource(R.drawable.ic_status_success)
                    tvStatusInfo.text = String.format("计费%d条", record!!.smsCount)
                }
                "sending" -> {
                    tvStatus.text = "发送中"
                    tvStatus.setTextColor(Color.parseColor("#01A7FE"))
                    ivStatus.setImageResource(R.drawable.ic_status_sending)
                }
                else -> {
                    tvStatus.text = "发送失败"
                    tvStatus.setTextColor(Color.parseColor("#F83C29"))
                    ivStatus.setImageResource(R.drawable.ic_status_failed)
                    tvStatusInfo.text = record!!.failInfo
                    sms_record_resend_btn.visibility = View.VISIBLE
                }
            }

            tvContent.text = record!!.content
            tvTemp.text = record!!.templateName

            // The answer arrives in onTemplateDefaultThenById, which only stores the template,
            // because no dialog is open yet.
            templatePresenter.getTemplateDefaultThenById(record?.templateId)
        }

        sms_record_resend_btn.setOnClickListener {
            UILog.clickEvent(activityName, "信息重发")
            onPreResendSmsList("direct_resend")
        }

        btnSendMessage.setOnClickListener {
            UILog.clickEvent(activityName, "发短信")
            onPreResendSmsList("change_resend")
        }

    }

    /**
     * Dismisses and drops any earlier dialog first, so at most one confirm dialog is referenced at
     * a time.
     */
    private fun onPreResendSmsList(type: String) {
        this.type = type
        if (confirmDialog != null) {
            confirmDialog!!.dismiss()
            confirmDialog = null
        }
        // This screen always handles a single phone number.
        phoneCount = 1
        onCalculateSmsCount()
        // Resets the working code on every attempt, so opening the dialog again after a cancel
        // does not keep advancing it.
        smsCode04 = lastSmsCode04
        // For a record with no shelf number, change_resend advances the code, attaches all four
        // codes to the record itself as its SmsNumber and makes it the only list entry;
        // direct_resend leaves the list empty.
        if (record?.shelfNumber.isNullOrEmpty()) {
            smsSelectNoNumberList.clear()
            if (type == "change_resend") {
                smsCodeText04plus()
                record?.smsNumber = SmsNumber(lastSmsCode01, lastSmsCode02, lastSmsCode03, smsCode04)
                smsSelectNoNumberList.add(record!!)
            }
        }
        showConfirmDialog(type)
    }

    /**
     * 自增smsCode04
     */
    private fun smsCodeText04plus() {
        // Examples: "" or "9999" becomes "0", and "41" becomes "42"; no zero padding is added.
        smsCode04 = if (smsCode04.isEmpty() || smsCode04 == "9999") {
            "0"
        } else {
            (smsCode04.toInt() + 1).toString()
        }
    }

    /**
     * Any other type leaves confirmDialog null, so show() does nothing.
     */
    private fun showConfirmDialog(type: String) {
        when (type) {
            "direct_resend" -> {
                confirmDialog = SmsResendConfirmDialog(this, SmsResendConfirm(type, phoneCount, smsCount), this)
            }
            "change_resend" -> {
                confirmDialog = SmsResendConfirmDialog(this, SmsResendConfirm(type, phoneCount, smsCount, smsTemplate, smsSelectNoNumberList.size), this)
            }
        }
        confirmDialog?.show()
    }

    /**
     * Because the integer division is followed by +1, a computed length of 69 gives 1 message, 70
     * gives 2 and 140 gives 3.
     */
    private fun onCalculateSmsCount() {
        val content = smsTemplate?.content.toString()
        val number = record?.shelfNumber.toString()
        val mobile = record?.phoneNumber.toString()
        // 每70个字符计为一条短信
        smsCount = getTemplateContentLength(content, number, mobile) / 70 + 1
    }

    /**
     * Opens the template manager in choosing mode; the picked template comes back through
     * onActivityResult under templateReqCode.
     */
    override fun onTemplateClick(view: View?) {
        val intent = Intent(this, SmsTempManageActivity::class.java)
        intent.putExtra("template_choose", true)
        startActivityForResult(intent, templateReqCode)
    }

    /**
     * The list is passed as JSON under "sms_code_list", and the same key carries the edited list
     * back.
     */
    override fun onNewNumberClick(view: View?) {
        if (smsSelectNoNumberList.isEmpty()) {
            return
        }

        val intent = Intent(this, SmsResendNumberActivity::class.java)
        intent.putExtra("sms_code_list", toJson(smsSelectNoNumberList))
        this@SmsRecordDetailActivity.startActivityForResult(intent, smsCodeReqCode)
    }

    /**
     * The network check comes before the loading dialog, so nothing is shown while offline; every
     * response and error path dismisses the loading dialog again.
     */
    override fun onConfirmClick(view: View?, type: String) {
        if (!BestNetState.available()) {
            onFail("网络异常，请检查后重试!")
            return
        }

        LoadingDialog.showLoading(this)

        // A direct resend sends only the record id, wrapped in a one-item list.
        if (type == "direct_resend") {

            val resendSm = ResendSmsRequest.ResendSms()
            resendSm.recordId = record?.id

            val resendRequest = ResendSmsRequest()
            resendRequest.resendInfoList = listOf(resendSm)

            NetManager.get().resendSmsList(resendRequest)
                    .compose(NetScheduler.compose())
                    .subscribe(Consumer { response ->
                        LoadingDialog.dismissLoading()
                        // Status 0 counts as failure: code 30005 goes to the recharge prompt, and
                        // any other code shows the server message. Any other status counts as
                        // success.
                        if (response.status == 0) {
                            if (response.errorCode == 30005) {
                                // 当前账号短信余额不足
                                onPurchaseSms(response.errorMsg.toString())
                            } else {
                                showShort(response.errorMsg)
                            }
                        } else {
                            // In direct_resend, smsCode04 was never advanced, so this writes back
                            // the same value that was read.
                            lastSmsCode04 = smsCode04
                            EventBus.getDefault().post(R.string.event_refresh_home_view)
                            showShort("发送成功")
                            finish()
                        }

                    }, Consumer { throwable ->
                        LoadingDialog.dismissLoading()
                        showShort(throwable.message)
                    })

        } else {
            // Without list entries the field record is sent as is. Otherwise the first entry is
            // used, and if the template contains a number and getSmsNumber returns a non-empty
            // code, that code replaces its shelfNumber.
            val record = if (smsSelectNoNumberList.isEmpty()) {
                this.record
            } else {
                val record = smsSelectNoNumberList[0]

                if (smsTemplate != null && isTemplateContainedNumber(smsTemplate!!.content.toString())) {
                    val number = getSmsNumber(record.smsNumber)
                    if (number.isNotEmpty()) {
                        record.shelfNumber = number
                    }
                }

                record
            }
            // A single send item is built from phone and shelf number; templateId is added only
            // when a template is selected.
            val sms = SmsSendItem(record?.phoneNumber.toString(), record?.shelfNumber.toString())
            if (smsTemplate != null) {
                sms.templateId = smsTemplate!!.templateId
            }
            val smsRequest = SmsSendRequest(arrayListOf(sms))

            NetManager.get().sendSms(smsRequest)
                    .compose(NetScheduler.compose())
                    .subscribe(Consumer { response ->
                        LoadingDialog.dismissLoading()
                        if (response.status == 0) {
                            if (response.errorCode == 30005) {
                                // 当前账号短信余额不足
                                onPurchaseSms(response.errorMsg.toString())
                            } else {
                                showShort(response.errorMsg)
                            }
                        } else {
                            lastSmsCode04 = smsCode04
                            EventBus.getDefault().post(R.string.event_refresh_home_view)
                            showShort("发送成功")
                            finish()
                        }

                    }, Consumer { throwable ->
                        LoadingDialog.dismissLoading()
                        showShort(throwable?.message)
                    })
        }
    }

    /**
     * Dismisses the loading dialog and the confirm dialog before showing the prompt. The activity
     * stays open, so after recharging the user can start a resend again.
     */
    private fun onPurchaseSms(message: String) {
        LoadingDialog.dismissLoading()
        if (confirmDialog != null && confirmDialog!!.isShowing) {
            confirmDialog?.dismiss()
            confirmDialog = null
        }

        AlertDialog.Builder(this@SmsRecordDetailActivity)
                .setTitle("余额校验")
                .setMessage("当前账号短信余额不足，请及时前往充值")
                .setPositiveButton("充值") { _, _ ->
                    val intent = Intent(this@SmsRecordDetailActivity, RechargeActivity::class.java)
                    startActivity(intent)
                }
                .setNegativeButton("取消", null)
                .show()
    }

    /**
     * The initial lookup only stores the template, while the lookup triggered by onEvent also
     * refreshes an open dialog.
     */
    override fun onTemplateDefaultThenById(template: SmsTempItem?) {
        smsTemplate = template
    }

    override fun onTemplateByIdThenDefault(template: SmsTempItem?) {
        smsTemplate = template
        refreshConfirmDialog()
    }

    override fun onFail(message: String?) {
        showShort(message)
    }

    override fun setLayoutId(): Int {
        return R.layout.activity_sms_record_detail
    }

    private val templatePresenter: SmsTemplateContract.Presenter by lazy {
        SmsTemplatePresenter(this)
    }

    /**
     * Results other than RESULT_OK are ignored. A missing or empty code list shows an error toast
     * and leaves the current list unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == smsCodeReqCode) {
                val codeListStr = data?.getStringExtra("sms_code_list")
                if (!codeListStr.isNullOrEmpty()) {
                    val codeListType = object : TypeToken<ArrayList<MessageRecord>>() {}.type
                    smsSelectNoNumberList = fromJson(codeListStr, codeListType)!!
                    refreshConfirmDialog()
                } else {
                    showLong("数据出现异常！")
                }
            } else if (requestCode == templateReqCode) {
                // If the extra is missing, the template becomes null, and refreshConfirmDialog
                // then sets the count to 0.
                smsTemplate = data?.getSerializableExtra("template") as SmsTempItem?
                refreshConfirmDialog()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Acts only while the dialog is showing: it passes the template and list size, recalculates
     * the count (0 without a template) and updates the title.
     */
    private fun refreshConfirmDialog() {
        if (confirmDialog != null && confirmDialog!!.isShowing) {
            confirmDialog?.setSmsTemplate(smsTemplate, smsSelectNoNumberList.size)
            smsCount = 0
            if (smsTemplate != null) {
                onCalculateSmsCount()
            }
            confirmDialog?.setChangeResendTitle(phoneCount, smsCount)
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Receives every posted object; when one equals the current template's id, that template is
     * fetched again by id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: Any?) {
        if (event != null) {
            if (smsTemplate != null && smsTemplate?.templateId == event) {
                smsTemplate?.templateId?.let { templatePresenter.getTemplateByIdThenDefault(it) }
            }
        }
    }

}
