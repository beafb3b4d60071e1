/*
 * Sends the requests that load the template sign list and that create or edit an SMS template, and
 * reports each result to the view. Each call checks connectivity first, then subscribes through
 * NetScheduler.compose() and stores the subscription in one shared field. A later call overwrites
 * that field, so cancelRequest disposes only the most recent subscription.
 */
package com.bratator.courier.ui.sms.template.neworedit

import com.ixvoro.android.netstate.BestNetState
import com.bratator.courier.bean.request.EditTemplateRequest
import com.bratator.courier.bean.response.SmsTempItem
import com.bratator.courier.net.NetManager
import com.bratator.courier.net.NetScheduler
import io.reactivex.disposables.Disposable

/**
 * 描述：实现短信模板新增或编辑的业务逻辑
 */
class SmsTempNewEditPresenter(private var tempView: SmsTempNewEditContract.View) :
    SmsTempNewEditContract.Presenter {

    /**
     * Holds the last subscription started by either request method and is read only by
     * cancelRequest.
     */
    private var tempRequest: Disposable? = null

    override  fun getTemplateSignList() {
        if (BestNetState.available()) {
            tempRequest = NetManager.get().getTemplateSignList()
                .compose(NetScheduler.compose())
                .subscribe({
                    // An outer status of 0 means failure and its errorMsg goes to onFail; any
                    // other value is treated as success.
                    if (it.status == 0) {
                        tempView.onFail(it.errorMsg)
                    } else {
                        tempView.onTemplateSignList(it.result)
                    }
                }, {
                    tempView.onFail(it.message)
                })
        } else {
            tempView.onFail("网络异常，请检查后重试!")
        }
    }

    override fun submitTemplate(operation: String, template: SmsTempItem) {
        if (BestNetState.available()) {
            tempRequest = NetManager.get().editTemplate(
                EditTemplateRequest(operation, template)
            ).compose(NetScheduler.compose())
                .subscribe({
                    if (it.status == 0) {
                        tempView.onFail(it.errorMsg)
                    } else {
                        // A submit also needs an inner result status of 1. A null result falls to
                        // onFail with a null reason.
                        if (it.result?.status == 1) {
                            tempView.onSubmitSuccess()
                        } else {
                            tempView.onFail(it.result?.reason)
                        }
                    }
                }, {
                    tempView.onFail(it.message)
                })
        } else {
            tempView.onFail("网络异常，请检查后重试!")
        }
    }

    /**
     * Disposing drops the callbacks of the latest request; it is a no-op if no request was ever
     * started.
     */
    override fun cancelRequest() {
        tempRequest?.dispose()
    }
}
