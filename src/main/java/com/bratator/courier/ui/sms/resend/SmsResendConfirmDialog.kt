/*
 * Shows a full-screen confirmation dialog for resending SMS. The type string in the given
 * SmsResendConfirm picks the layout: "change_resend" shows a template-change section,
 * "direct_resend" shows a summary line, and "send_template" shows a count title plus the
 * template's signed content. onCreate sets up the window, then initView chooses the section, then
 * four views are wired to onClick. Template picking and new-number checks go to the listener, and
 * the host is expected to call setSmsTemplate back with the pick.
 */
package com.bratator.courier.ui.sms.resend

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bratator.courier.R
import com.bratator.courier.bean.other.SmsResendConfirm
import com.bratator.courier.bean.response.SmsTempItem
import com.bratator.courier.util.getTemplateContentColorValue
import com.bratator.courier.util.getTemplateContentLength
import com.bratator.courier.util.isTemplateContainedNumber
import com.bratator.courier.util.showLong

/**
 * smsResend is shared, mutable state: setSmsTemplate overwrites its template, and the submit
 * branch of onClick reads it.
 */
class SmsResendConfirmDialog(context: Context,
                             private val smsResend: SmsResendConfirm,
                             private val resendListener: OnSmsResendClickListener) :
    Dialog(context, R.style.SmsEditDialog), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Android requires requestWindowFeature before setContentView, and every findViewById in
        // this class relies on the layout set next.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_sms_resend_confirm)
        // Back press and outside touches are both disabled, so only the cancel button's dismiss or
        // host code closes the dialog.
        setCanceledOnTouchOutside(false)
        setCancelable(false)

        // With a transparent window background stretched to MATCH_PARENT, the layout draws its own
        // full-screen backdrop.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        initView()

        findViewById<TextView>(R.id.sms_confirm_change_template_select_tv).setOnClickListener(this)
        findViewById<TextView>(R.id.sms_confirm_new_number_check_tv).setOnClickListener(this)
        findViewById<TextView>(R.id.sms_confirm_cancel_btn).setOnClickListener(this)
        findViewById<TextView>(R.id.sms_confirm_submit_btn).setOnClickListener(this)
    }

    /**
     * 初始化界面
     */
    fun initView() {
        // A type matching no branch leaves every section at its layout-default visibility and its
        // text unset.
        when(smsResend.type){
            /**
             * 更换模板重发
             */
            "change_resend" ->{
                findViewById<TextView>(R.id.sms_confirm_send_title_tv).visibility = View.GONE
                findViewById<TextView>(R.id.sms_confirm_direct_send_tv).visibility = View.GONE

                findViewById<ConstraintLayout>(R.id.sms_confirm_change_send_cl).visibility = View.VISIBLE
                // Until a template is chosen the fee shows 0; for example, 5 phones with smsCount
                // 10 and no template give a fee of 0.
                setChangeResendTitle(smsResend.phoneCount, if (smsResend.template != null) smsResend.smsCount else 0)
                // Reusing setSmsTemplate for the initial template means smsNoNumberCount decides
                // whether the new-number row appears, just as after a later pick.
                setSmsTemplate(smsResend.template, smsResend.smsNoNumberCount)
            }

            /**
             * 直接重发
             */
            "direct_resend"->{
                findViewById<TextView>(R.id.sms_confirm_send_title_tv).visibility = View.GONE
                findViewById<TextView>(R.id.sms_confirm_direct_send_tv).visibility = View.VISIBLE

                findViewById<ConstraintLayout>(R.id.sms_confirm_change_send_cl).visibility = View.GONE
                setDirectResendText(smsResend.phoneCount, smsResend.smsCount)
            }
            /**
             * 直接下发
             */
            "send_template"->{
                findViewById<TextView>(R.id.sms_confirm_send_title_tv).visibility = View.VISIBLE
                findViewById<TextView>(R.id.sms_confirm_direct_send_tv).visibility = View.VISIBLE

                findViewById<ConstraintLayout>(R.id.sms_confirm_change_send_cl).visibility = View.GONE
                setSendText(smsResend.phoneCount, smsResend.smsCount, smsResend.template)
            }
        }
    }

    /**
     * 设置
     */
    private fun setSendText(phoneCount: Int, smsCount: Int, template: SmsTempItem?){
        // The content line below is filled only when a template exists; otherwise it keeps
        // whatever the layout holds.
        findViewById<TextView>(R.id.sms_confirm_send_title_tv).text = "选中号码："+phoneCount+ "；短信扣费："+smsCount+"条"
        template?.let { temp->
            findViewById<TextView>(R.id.sms_confirm_direct_send_tv).apply {
                // The sign is wrapped in brackets and placed before the content, and the whole
                // string goes to the colouring helper.
                text = getTemplateContentColorValue("【${temp.sign}】${temp.content}")
            }
        }
    }

    /**
     * 设置提示单文本
     */
    fun setDirectResendText(phoneCount: Int, smsCount: Int){
        findViewById<TextView>(R.id.sms_confirm_direct_send_tv).text = "将按照原发送模板进行发送，发送手机号码${phoneCount}个，发送成功后扣费${smsCount}条短信。"
        // The submit label carries the phone count, e.g. 3 phones give "确认(3)".
        findViewById<TextView>(R.id.sms_confirm_submit_btn).text = "确认($phoneCount)"
    }

    /**
     * 判断更换重发标题
     */
    fun setChangeResendTitle(phoneCount: Int, smsCount: Int){
        findViewById<TextView>(R.id.sms_confirm_change_title_tv).text = "选中号码："+phoneCount+"；短信扣费："+smsCount+"条"
        findViewById<TextView>(R.id.sms_confirm_submit_btn).text = "确认($phoneCount)"
    }

    /**
     * 设置模板
     */
    fun setSmsTemplate(template: SmsTempItem?, newSmsCount: Int){
        // A null template clears the stored choice, which makes a change_resend submit be refused.
        smsResend.template = template

        if (template == null) {
            findViewById<TextView>(R.id.sms_confirm_change_template_select_tv).text = "请选择短信模板"

            findViewById<TextView>(R.id.sms_confirm_change_template_content_tv).text = ""
            findViewById<TextView>(R.id.sms_confirm_change_template_content_tv).visibility = View.GONE

            // Clearing the template also hides the new-number row.
            setNewSmsCount(0)
        } else {
            // Length is the content length measured by getTemplateContentLength, plus 2 and the
            // sign length when a sign is present; e.g. content 40 with a 4-character sign gives
            // 46.
            var item_length = getTemplateContentLength(template.content)
            if (template.sign.isNotEmpty()) {
                item_length += 2 + template.sign.length
            }

            findViewById<TextView>(R.id.sms_confirm_change_template_select_tv).text = template.title + "(" + item_length + "字)"
            findViewById<TextView>(R.id.sms_confirm_change_template_content_tv).visibility = View.VISIBLE
            // Unlike setSendText, only the content is coloured here, without the sign.
            findViewById<TextView>(R.id.sms_confirm_change_template_content_tv).text = getTemplateContentColorValue(template.content)

            // The new-number row needs both content that passes isTemplateContainedNumber and a
            // positive newSmsCount.
            if (isTemplateContainedNumber(template.content)) {
                setNewSmsCount(newSmsCount)
            } else {
                setNewSmsCount(0)
            }
        }
    }

    /**
     * 判断新增包裹编号
     */
    fun setNewSmsCount(count: Int){
        // A positive count shows all four new-number views with the count in the title; zero or a
        // negative count hides all four.
        if (count > 0) {
            findViewById<View>(R.id.sms_confirm_new_number_line).visibility = View.VISIBLE
            findViewById<TextView>(R.id.sms_confirm_new_number_title_tv).visibility = View.VISIBLE
            findViewById<TextView>(R.id.sms_confirm_new_number_check_tv).visibility = View.VISIBLE
            findViewById<TextView>(R.id.sms_confirm_new_number_check_tips_tv).visibility = View.VISIBLE

            findViewById<TextView>(R.id.sms_confirm_new_number_title_tv).text = "新增包裹编号(${count})"
        } else {
            findViewById<View>(R.id.sms_confirm_new_number_line).visibility = View.GONE
            findViewById<TextView>(R.id.sms_confirm_new_number_title_tv).visibility = View.GONE
            findViewById<TextView>(R.id.sms_confirm_new_number_check_tv).visibility = View.GONE
            findViewById<TextView>(R.id.sms_confirm_new_number_check_tips_tv).visibility = View.GONE
        }
    }

    /**
     * The clicked view is matched by identity against fresh lookups of the four views given this
     * listener in onCreate.
     */
    override fun onClick(view: View) {
        when (view) {
            findViewById<TextView>(R.id.sms_confirm_change_template_select_tv) -> {
                resendListener.onTemplateClick(view)
            }
            findViewById<TextView>(R.id.sms_confirm_new_number_check_tv) -> {
                resendListener.onNewNumberClick(view)
            }
            findViewById<TextView>(R.id.sms_confirm_cancel_btn) -> {
                dismiss()
            }
            findViewById<TextView>(R.id.sms_confirm_submit_btn) -> {
                // Only change_resend without a template is stopped, with a toast and the dialog
                // left open; other types go straight to the listener. The dialog does not dismiss
                // itself on confirm.
                if (smsResend.type == "change_resend"
                    && smsResend.template == null){
                    showLong(context, "请选择短信模板")
                    return
                }
                resendListener.onConfirmClick(view, smsResend.type)
            }
        }
    }

    /**
     * 重发监听
     */
    interface OnSmsResendClickListener {
        fun onTemplateClick(view: View?)
        fun onNewNumberClick(view: View?)
        /**
         * Receives smsResend.type so the host can tell which of the three flows was confirmed.
         */
        fun onConfirmClick(view: View?, type: String)
    }

}
