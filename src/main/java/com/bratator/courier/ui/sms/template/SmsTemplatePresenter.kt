/*
 * Looks up an SMS template in one of two orders, by id then default or default then by id, and
 * gives each call one result through the matching view callback. A template counts only when the
 * response status is 1 and its own status equals Constant.TEMPLATE_AVAILABLE. Otherwise the chain
 * moves to the other lookup, and if that also finds nothing the callback gets null. Each chained
 * request replaces tempRequest, so cancelRequest disposes whichever step is in flight. A transport
 * error at any step ends the chain in onFail.
 */
package com.bratator.courier.ui.sms.template

import com.ixvoro.android.netstate.BestNetState
import com.bratator.courier.bean.BaseLiveResponse
import com.bratator.courier.bean.request.SmsTemplateRequest
import com.bratator.courier.bean.response.SmsTempItem
import com.bratator.courier.common.Constant
import com.bratator.courier.net.NetManager
import com.bratator.courier.net.NetScheduler

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class SmsTemplatePresenter(view: SmsTemplateContract.View) : SmsTemplateContract.Presenter {

    private var tempView = view
    /**
     * Holds the step of the current chain; it is reassigned inside the previous step's callback.
     */
    private var tempRequest: Disposable? = null

    /**
     * Asks for the default template first and falls back to templateId. A default counts only when
     * the response status is 1 and the template's own status is TEMPLATE_AVAILABLE.
     */
    override fun getTemplateDefaultThenById(templateId: Long?) {
        if (!BestNetState.available()) {
            tempView.onFail("网络异常，请检查后重试!")
            return
        }
        tempRequest = NetManager.get()
                .getDefaultTemplate()
                .compose(NetScheduler.compose())
                .subscribe(Consumer<BaseLiveResponse<SmsTempItem>> {
                    // A status 1 reply with no template falls through to the by-id lookup, the
                    // same as an unavailable one.
                    if (it.status == 1 && it.result != null) {
                        if (it.result?.status == Constant.TEMPLATE_AVAILABLE) {
                            tempView.onTemplateDefaultThenById(it.result)
                            return@Consumer
                        }
                    }
                    getTemplateById(templateId)
                }, Consumer {
                    tempView.onFail(it?.message)
                })
    }

    /**
     * Second step of getTemplateDefaultThenById, and every reply ends in
     * onTemplateDefaultThenById. Unlike getDefaultTemplate, it has no network check of its own.
     */
    private fun getTemplateById(templateId: Long?) {
        // Null and 0 both mean no chosen template, so no request is made. For example, templateId
        // 0L with an unavailable default gives onTemplateDefaultThenById(null).
        if (templateId == null || templateId == 0L) {
            tempView.onTemplateDefaultThenById(null)
            return
        }
        // The endpoint takes a list of ids; a single id is sent and only the first returned item
        // is read.
        val idList = ArrayList<Long>()
        idList.add(templateId)
        val request = SmsTemplateRequest(idList)
        tempRequest = NetManager.get()
                .getTemplateById(request)
                .compose(NetScheduler.compose())
                .subscribe(Consumer<BaseLiveResponse<List<SmsTempItem>>> {
                    if (it.status == 1) {
                        if (it.result.isNullOrEmpty()) {
                            tempView.onTemplateDefaultThenById(null)
                        } else {
                            // isNullOrEmpty has ruled out a null or empty list, so index 0 exists.
                            val item = it.result!![0]
                            if (item.status == Constant.TEMPLATE_AVAILABLE) {
                                tempView.onTemplateDefaultThenById(item)
                            } else {
                                tempView.onTemplateDefaultThenById(null)
                            }
                        }
                    } else {
                        tempView.onTemplateDefaultThenById(null)
                    }
                }, Consumer {
                    tempView.onFail(it?.message)
                })
    }

    /**
     * Reverse order: the chosen template first. An error status, an empty list or a template
     * status other than TEMPLATE_AVAILABLE all fall back to the default. Transport errors go to
     * onFail with no fallback.
     */
    override fun getTemplateByIdThenDefault(templateId: Long?) {
        if (!BestNetState.available()) {
            tempView.onFail("网络异常，请检查后重试!")
            return
        }
        // Null or 0 goes straight to the default lookup, which checks the network again.
        if (templateId == null || templateId == 0L) {
            getDefaultTemplate()
            return
        }
        val idList = ArrayList<Long>()
        idList.add(templateId)
        val request = SmsTemplateRequest(idList)
        tempRequest = NetManager.get()
                .getTemplateById(request)
                .compose(NetScheduler.compose())
                .subscribe(Consumer<BaseLiveResponse<List<SmsTempItem>>> {
                    if (it.status == 1) {
                        if (it.result.isNullOrEmpty()) {
                            getDefaultTemplate()
                        } else {
                            // Only the first item is checked; any others in the list are ignored.
                            val item = it.result!![0]
                            if (item.status == Constant.TEMPLATE_AVAILABLE) {
                                tempView.onTemplateByIdThenDefault(item)
                            } else {
                                getDefaultTemplate()
                            }
                        }
                    } else {
                        getDefaultTemplate()
                    }
                }, Consumer {
                    tempView.onFail(it?.message)
                })
    }

    /**
     * Second step of getTemplateByIdThenDefault, and its only step when no id is given. Every
     * reply ends in onTemplateByIdThenDefault, with null when the default is missing or
     * unavailable.
     */
    private fun getDefaultTemplate() {
        // A connection lost between the by-id step and this one reports onFail, not a null
        // template.
        if (!BestNetState.available()) {
            tempView.onFail("网络异常，请检查后重试!")
            return
        }
        tempRequest = NetManager.get()
                .getDefaultTemplate()
                .compose(NetScheduler.compose())
                .subscribe(Consumer<BaseLiveResponse<SmsTempItem>> {
                    if (it.status == 1 && it.result != null) {
                        if (it.result?.status == Constant.TEMPLATE_AVAILABLE) {
                            tempView.onTemplateByIdThenDefault(it.result)
                            return@Consumer
                        }
                    }
                    tempView.onTemplateByIdThenDefault(null)
                }, Consumer {
                    tempView.onFail(it?.message)
                })
    }

    /**
     * Disposes only the step held in tempRequest; once a step has started the next one, the next
     * one has replaced it.
     */
    override fun cancelRequest() {
        tempRequest?.dispose()
    }
}
