/*
 * Sends a login request to the network layer and reports the result to the view through three
 * callbacks. onFail is used when the device is offline or the stream errors, loginSuccess when the
 * response status is 1, and loginFail with the server's code and message otherwise. The
 * subscription is kept so cancelRequest can dispose it.
 */
package com.bratator.courier.ui.login

import com.ixvoro.android.netstate.BestNetState
import com.bratator.courier.bean.request.LoginRequest
import com.bratator.courier.bean.response.LoginResponse
import com.bratator.courier.net.NetManager
import com.bratator.courier.net.NetScheduler
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class LoginPresenter(view: LoginContract.View) :LoginContract.Presenter{

    private var loginView:LoginContract.View = view
    private var loginRequest: Disposable? = null
    override fun loginRequest(request: LoginRequest) {
        if (!BestNetState.available()){
            loginView.onFail("网络异常，请检查后重试!")
            return
        }
        loginRequest = NetManager.get().login(request).compose(NetScheduler.compose())
                .subscribe(Consumer<LoginResponse> {
                    if (it.status == 1) {
                        loginView.loginSuccess(it)
                    } else {
                        loginView.loginFail(it.errorCode,it.errorMsg)
                    }
                },
                Consumer<Throwable> {
                    loginView.onFail(it?.message)
                })
    }

    override fun cancelRequest() {

        // Disposing stops any pending callback from reaching the view. Before the first request
        // the field is null and this does nothing.
        loginRequest?.dispose()
    }
}
