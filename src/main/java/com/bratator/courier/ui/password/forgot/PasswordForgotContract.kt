/*
 * Pairs a presenter that submits a forgotten-password request with a view that is told when it
 * succeeds.
 */
package com.bratator.courier.ui.password.forgot

import com.bratator.courier.bean.request.ForgetPwdRequest
import com.bratator.courier.ui.base.BasePresenter
import com.bratator.courier.ui.base.BaseView

interface PasswordForgotContract {

    interface Presenter : BasePresenter {

        fun forgotPwd(request: ForgetPwdRequest)
    }

    interface View : BaseView {

        fun onPasswordSuccess()
    }

}
