/*
 * Defines the login view and presenter pair: the presenter sends a LoginRequest, and the view
 * receives loginSuccess with the response or loginFail with a code and message.
 */
package com.bratator.courier.ui.login

import com.bratator.courier.bean.request.LoginRequest
import com.bratator.courier.bean.response.LoginResponse
import com.bratator.courier.ui.base.BasePresenter
import com.bratator.courier.ui.base.BaseView

/**
 * @des 登录
 */
interface LoginContract {

    interface View : BaseView {
        fun loginSuccess(result: LoginResponse)

        fun loginFail(code: Int, message: String?)
    }

    interface Presenter : BasePresenter {
        fun loginRequest(request: LoginRequest)
    }
}
