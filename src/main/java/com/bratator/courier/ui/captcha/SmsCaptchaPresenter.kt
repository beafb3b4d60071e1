/*
 * Sends an SMS captcha request and reports the outcome to the view. Without network it fails at
 * once. Otherwise, the NetManager observable goes through NetScheduler.compose() and the
 * subscription is kept for cancelRequest. Success needs status 1 and a true result; other
 * responses pass errorMsg to onFail, and errors pass their message.
 */
package com.bratator.courier.ui.captcha

import com.ixvoro.android.netstate.BestNetState
import com.bratator.courier.bean.request.SmsCaptchaRequest
import com.bratator.courier.bean.response.SmsCaptchaResponse
import com.bratator.courier.net.NetManager
import com.bratator.courier.net.NetScheduler
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class SmsCaptchaPresenter(view: SmsCaptchaContract.View) : SmsCaptchaContract.Presenter {

    private var captchaView: SmsCaptchaContract.View = view
    /**
     * Holds only the latest subscription, so a second send replaces it and cancelRequest then
     * disposes only that one.
     */
    private var captchaRequest: Disposable? = null

    override fun sendSmsCaptcha(request: SmsCaptchaRequest) {
        if (!BestNetState.available()) {
            captchaView.onFail("网络异常，请检查后重试!")
            return
        }
        captchaRequest = NetManager.get().sendSmsCaptcha(request)
                .compose(NetScheduler.compose())
                .subscribe(Consumer<SmsCaptchaResponse> {
                    if (it.status == 1 && it.result!!) {
                        captchaView.onSmsCaptchaSuccess()
                    } else {
                        captchaView.onFail(it?.errorMsg)
                    }
                }, Consumer<Throwable> {
                    captchaView.onFail(it?.message)
                })
    }

    override fun cancelRequest() {
        captchaRequest?.dispose()
    }
}
