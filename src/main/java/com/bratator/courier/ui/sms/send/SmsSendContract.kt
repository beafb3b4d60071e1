/*
 * Pairs the SMS send screen with its presenter: the presenter takes a SmsSendRequest and answers
 * through onSendSuccess, onPurchaseSms or the inherited onFail.
 */
package com.bratator.courier.ui.sms.send

import com.bratator.courier.bean.request.SmsSendRequest
import com.bratator.courier.ui.base.BasePresenter
import com.bratator.courier.ui.base.BaseView

interface SmsSendContract {

    interface View : BaseView {
        fun onSendSuccess()
        fun onPurchaseSms(message: String)
    }

    interface Presenter : BasePresenter {
        fun sendRequest(request: SmsSendRequest)
    }
}
