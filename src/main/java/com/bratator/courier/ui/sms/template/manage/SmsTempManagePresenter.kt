/*
 * Carries out the template management requests for a view. Each method first checks network
 * availability and reports a fixed message through onFail when offline. It then subscribes to a
 * NetManager call composed with NetScheduler and maps the reply onto the view. A reply status of 0
 * is treated as failure with its errorMsg, and a thrown error is reported by its message. Every
 * request stores its subscription in tempRequest, which cancelRequest disposes.
 */
package com.bratator.courier.ui.sms.template.manage

import com.ixvoro.android.netstate.BestNetState
import com.bratator.courier.bean.request.DefaultTemplateRequest
import com.bratator.courier.bean.request.EditTemplateRequest
import com.bratator.courier.bean.response.SmsTempItem
import com.bratator.courier.net.NetManager
import com.bratator.courier.net.NetScheduler

import io.reactivex.disposables.Disposable

class SmsTempManagePresenter(view: SmsTempManageContract.View) : SmsTempManageContract.Presenter {

    /**
     * Holds only the latest subscription; starting a new request replaces it, so cancelRequest
     * disposes only the most recent one.
     */
    private var tempRequest: Disposable? = null
    private var tempView: SmsTempManageContract.View = view
    override fun getListRequest() {
        if (!BestNetState.available()) {
            tempView.onFail("网络异常，请检查后重试!")
            return
        }
        tempRequest = NetManager.get().getTemplateList().compose(NetScheduler.compose()).subscribe(
            { result ->
                run {

                    if (result.status == 0) {
                        // 查询失败
                        tempView.onFail(result.errorMsg)
                    } else {
                        tempView.onTemplateList(result)
                    }
                }
            },
            { e ->
                tempView.onFail(e.message)
            }
        )

    }

    override fun setDefaultTemplate(request: DefaultTemplateRequest) {
        if (!BestNetState.available()) {
            tempView.onFail("网络异常，请检查后重试!")
            return
        }
        tempRequest = NetManager.get().setDefaultTemplate(request).compose(NetScheduler.compose()).subscribe(
            { result ->
                run {

                    if (result.status == 0) {
                        tempView.onFail(result.errorMsg)
                    } else {
                        tempView.onSetDefaultTemplateSuccess()
                    }
                }
            },
            { e ->
                tempView.onFail(e.message)
            }
        )
    }
    override fun deleteTemplate(position: Int, template: SmsTempItem) {
        if (!BestNetState.available()) {
            tempView.onFail("网络异常，请检查后重试!")
            return
        }
        tempRequest = NetManager.get().editTemplate(EditTemplateRequest("del",template)).compose(NetScheduler.compose()).subscribe(
            { response ->
                run {

                    if (response.status == 0) {
                        tempView.onFail(response.errorMsg)
                    } else {
                        // Deletion counts as done only when the outer status is non-zero and the
                        // nested result exists with status 1. Otherwise the nested reason is
                        // reported, which is null when result is missing.
                        if (response.result != null && response.result?.status == 1)
                        {
                            // The caller's position is passed back unchanged; the presenter does
                            // not check it against any list.
                            tempView.onDeleteTemplateSuccess(position)
                        }else{
                            tempView.onFail(response.result?.reason)
                        }
                    }
                }
            },
            { e ->
                tempView.onFail(e.message)
            }
        )

    }
    override fun cancelRequest() {
        tempRequest?.dispose()
    }


}
