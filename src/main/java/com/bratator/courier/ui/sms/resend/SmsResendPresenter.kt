/*
 * Sends the record-list request and the resend request through NetManager with NetScheduler's
 * compose and reports each outcome to the view. Both calls check network availability first and
 * report a failure without sending a request when it is unavailable. Both store their subscription
 * in the single resendRequest field, so starting a second call replaces the reference and
 * cancelRequest disposes only the latest one.
 */
package com.bratator.courier.ui.sms.resend

import com.ixvoro.android.netstate.BestNetState
import com.bratator.courier.R
import com.bratator.courier.bean.request.ResendSmsRequest
import com.bratator.courier.bean.request.SmsRecordRequest
import com.bratator.courier.net.NetManager
import com.bratator.courier.net.NetScheduler
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus

class SmsResendPresenter(view: SmsResendContract.View) : SmsResendContract.Presenter {

    private var resendView: SmsResendContract.View = view

    private var resendRequest: Disposable? = null

    override fun getSmsRecordList(request: SmsRecordRequest) {

        if (!BestNetState.available()) {
            resendView.onFail("网络异常，请检查后重试!")
            return
        }

        resendRequest = NetManager.get().getSmsRecordList(request)
            .compose(NetScheduler.compose())
            .subscribe(Consumer { it ->
                if (it.status != 0) {
                    // A nonzero status counts as success here; zero sends the server's errorMsg to
                    // onFail.
                    resendView.onSmsRecordList(it.result)
                } else {
                    resendView.onFail(it.errorMsg)
                }
            }, Consumer {
                // Errors raised by the stream pass only the throwable's message to the view.
                resendView.onFail(it.message)
            })
    }

    override fun resendSms(request: ResendSmsRequest) {

        if (!BestNetState.available()) {
            resendView.onFail("网络异常，请检查后重试!")
            return
        }

        resendRequest = NetManager.get().resendSmsList(request)
            .compose(NetScheduler.compose())
            .subscribe(Consumer {
                if (it.status != 0) {
                    // The home refresh event is posted before the view is told, and the posted
                    // payload is the resource id itself.
                    EventBus.getDefault().post(R.string.event_refresh_home_view)
                    resendView.resendSuccess()
                    return@Consumer
                }
                when (it.errorCode) {
                    // Error code 30005 goes to onPurchaseSms instead of onFail, with errorMsg
                    // passed through toString.
                    30005 -> {
                        resendView.onPurchaseSms(it.errorMsg.toString())
                    }
                    else -> {
                        resendView.onFail(it.errorMsg)
                    }
                }
            }, Consumer {
                resendView.onFail(it.message)
            })
    }

    override fun cancelRequest() {
        // Does nothing if no request has been started yet.
        resendRequest?.dispose()
    }

}
