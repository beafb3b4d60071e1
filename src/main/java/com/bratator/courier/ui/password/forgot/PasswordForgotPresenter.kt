/*
 * Sends a forgotten-password request and reports the outcome to the view. It checks connectivity
 * first and keeps the subscription so that cancelRequest can dispose of it. A response counts as
 * success only when status is 1 and result is true. Any other response, or a stream error, goes to
 * onFail.
 */
package com.bratator.courier.ui.password.forgot

import com.ixvoro.android.netstate.BestNetState
import com.bratator.courier.bean.request.ForgetPwdRequest
import com.bratator.courier.net.NetManager
import com.bratator.courier.net.NetScheduler
import io.reactivex.disposables.Disposable

class PasswordForgotPresenter(view: PasswordForgotContract.View) : PasswordForgotContract.Presenter {

    private var forgotView: PasswordForgotContract.View = view

    private var forgotRequest: Disposable? = null

    override fun cancelRequest() {
        forgotRequest?.dispose()
    }

    override fun forgotPwd(request: ForgetPwdRequest) {
        // When offline, the request is never sent, and the view gets a fixed network-error message
        // instead.
        if (!BestNetState.available()) {
            forgotView.onFail("网络异常，请检查后重试!")
            return
        }

        this.forgotRequest = NetManager.get().forgetPwd(request)
                .compose(NetScheduler.compose())
                .subscribe({ response ->
                    if (response.status == 1 && response.result!!)
                        forgotView.onPasswordSuccess()
                    else
                        forgotView.onFail(response.errorMsg)
                }, { t -> forgotView.onFail(t.message) })
    }
}
