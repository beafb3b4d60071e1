/*
 * Sends a registration request through NetManager and reports the outcome to the view. It keeps
 * the returned Disposable so that cancelRequest can stop a pending call. A success needs status 1
 * and a true result, and any other response or stream error goes to onFail.
 */
package com.bratator.courier.ui.register

import com.ixvoro.android.netstate.BestNetState
import com.bratator.courier.bean.request.RegisterRequest
import com.bratator.courier.net.NetManager
import com.bratator.courier.net.NetScheduler
import io.reactivex.disposables.Disposable

class RegisterPresenter(private var registerView: RegisterContract.View) : RegisterContract.Presenter {
    private var registerRequest: Disposable? = null
    override fun register(request: RegisterRequest) {
        // The offline check returns before any request is made, so in that case no Disposable is
        // stored.
        if (BestNetState.available().not()) {
            registerView.onFail("网络异常，请检查后重试!")
            return
        }
        registerRequest = NetManager.get().register(request)
            .compose(NetScheduler.compose())
            .subscribe({ response ->
                if (response.status == 1 && response.result!!) {
                    registerView.onRegisterSuccess()
                } else {
                    registerView.onFail(response?.errorMsg)
                }
            }, { e ->
                registerView.onFail(e?.message)
            })
    }

    override fun cancelRequest() {
        registerRequest?.dispose()
    }
}
