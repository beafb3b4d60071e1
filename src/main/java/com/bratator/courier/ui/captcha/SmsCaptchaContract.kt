/*
 * Pairs the SMS captcha view's success callback with a presenter that sends the captcha request.
 */
package com.bratator.courier.ui.captcha

import com.bratator.courier.bean.request.SmsCaptchaRequest
import com.bratator.courier.ui.base.BasePresenter
import com.bratator.courier.ui.base.BaseView

interface SmsCaptchaContract {

    interface View : BaseView {

        fun onSmsCaptchaSuccess()
    }


    interface Presenter : BasePresenter {

        fun sendSmsCaptcha(request: SmsCaptchaRequest)
    }
}
