/*
 * Declares the register screen's contract, in which the presenter takes a RegisterRequest and the
 * view is told of success through onRegisterSuccess.
 */
package com.bratator.courier.ui.register

import com.bratator.courier.bean.request.RegisterRequest
import com.bratator.courier.ui.base.BasePresenter
import com.bratator.courier.ui.base.BaseView

interface RegisterContract {
    interface Presenter: BasePresenter {
        fun register(request: RegisterRequest)
    }

    interface View: BaseView {
        fun onRegisterSuccess()
    }
}
