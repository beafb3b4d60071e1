/*
 * Names two lookup orders for an SMS template, each with its own view callback; a null template
 * means neither lookup returned an available one.
 */
package com.bratator.courier.ui.sms.template

import com.bratator.courier.bean.response.SmsTempItem
import com.bratator.courier.ui.base.BasePresenter
import com.bratator.courier.ui.base.BaseView

interface SmsTemplateContract {

    interface View : BaseView {
        fun onTemplateByIdThenDefault(template: SmsTempItem?)
        fun onTemplateDefaultThenById(template: SmsTempItem?)
    }

    interface Presenter : BasePresenter{
        fun getTemplateByIdThenDefault(templateId: Long?)
        fun getTemplateDefaultThenById(templateId: Long?)
    }
}
