/*
 * Pairs a view and a presenter for the SMS resend screen. The presenter loads SMS records from a
 * request and resends from another. The view receives results through onSmsRecordList, whose item
 * may be null, onPurchaseSms or resendSuccess.
 */
package com.bratator.courier.ui.sms.resend

import com.bratator.courier.bean.request.ResendSmsRequest
import com.bratator.courier.bean.request.SmsRecordRequest
import com.bratator.courier.bean.response.MessageRecordResponse
import com.bratator.courier.ui.base.BasePresenter
import com.bratator.courier.ui.base.BaseView

interface SmsResendContract {

    interface View : BaseView {
        /**
         * 列表
         */
        fun onSmsRecordList(item: MessageRecordResponse?)

        /**
         * 短信充值
         */
        fun onPurchaseSms(message: String)

        /**
         * 重发
         */
        fun resendSuccess()
    }

    interface Presenter : BasePresenter {
        /**
         * 列表
         */
        fun getSmsRecordList(item: SmsRecordRequest)

        /**
         * 重发
         */
        fun resendSms(request: ResendSmsRequest)
    }

}
