/*
 * Sends one SMS request through NetManager and turns the reply into a single view callback. A
 * status 0 reply with errorCode 30005 goes to onPurchaseSms, and any other status 0 reply goes to
 * onFail. Any other status posts a home refresh event and then calls onSendSuccess. Stream errors
 * go to onFail.
 */
package com.bratator.courier.ui.sms.send

import com.ixvoro.android.netstate.BestNetState
import com.bratator.courier.R
import com.bratator.courier.bean.BaseLiveResponse
import com.bratator.courier.bean.request.SmsSendRequest
import com.bratator.courier.net.NetManager
import com.bratator.courier.net.NetScheduler

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import org.greenrobot.eventbus.EventBus

class SmsSendPresenter(view: SmsSendContract.View) : SmsSendContract.Presenter {

    private var smsView = view
    /**
     * Holds only the latest subscription, so a second sendRequest overwrites it and cancelRequest
     * disposes only that one.
     */
    private var smsRequest: Disposable? = null

    override fun sendRequest(request: SmsSendRequest) {
        // With no network nothing is sent, and smsRequest keeps its previous value.
        if (!BestNetState.available()) {
            smsView.onFail("网络异常，请检查后重试!")
            return
        }
        smsRequest = NetManager.get()
                .sendSms(request)
                .compose(NetScheduler.compose())
                .subscribe(Consumer<BaseLiveResponse<String>> {
                    if (it.status == 0) {
                        if (it.errorCode == 30005) {
                            smsView.onPurchaseSms(it.errorMsg.toString())
                        } else {
                            smsView.onFail(it.errorMsg)
                        }
                    } else {
                        // The posted event is the string resource id, an Int, not the resource
                        // text.
                        EventBus.getDefault().post(R.string.event_refresh_home_view)
                        smsView.onSendSuccess()
                    }
                }, Consumer {
                    smsView.onFail(it?.message)
                })
    }

    override fun cancelRequest() {
        smsRequest?.dispose()
    }
}
