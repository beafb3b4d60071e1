/*
 * Declares the MVP contract for the template management screen. The presenter runs list,
 * set-default and delete requests and reports each result to the view through the matching
 * callback, with delete echoing back the row position it was given.
 */
package com.bratator.courier.ui.sms.template.manage

import com.bratator.courier.bean.request.DefaultTemplateRequest
import com.bratator.courier.bean.response.SmsTempItem
import com.bratator.courier.bean.response.SmsTemplateResponse
import com.bratator.courier.ui.base.BasePresenter
import com.bratator.courier.ui.base.BaseView

interface SmsTempManageContract {

    interface View : BaseView {

        fun onTemplateList(result: SmsTemplateResponse)
        fun onDeleteTemplateSuccess(position: Int)
        fun onSetDefaultTemplateSuccess()
    }

    interface Presenter : BasePresenter {

        fun getListRequest()
        fun setDefaultTemplate(request: DefaultTemplateRequest)
        fun deleteTemplate(position: Int, template: SmsTempItem)
    }
}
