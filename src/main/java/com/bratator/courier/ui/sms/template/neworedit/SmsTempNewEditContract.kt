/*
 * Pairs the screen and presenter for editing an SMS template: the view asks for signs and submits,
 * and the presenter answers through these callbacks.
 */
package com.bratator.courier.ui.sms.template.neworedit

import com.bratator.courier.bean.response.SmsTempItem
import com.bratator.courier.ui.base.BasePresenter
import com.bratator.courier.ui.base.BaseView

interface SmsTempNewEditContract {

    interface View : BaseView {

        /**
         * 获取模板签名列表成功
         */
        fun onTemplateSignList(signList: ArrayList<String>)

        /**
         * 模板提交成功
         */
        fun onSubmitSuccess()
    }

    /**
     * The operation string is "create" or "modify".
     */
    interface Presenter : BasePresenter {
        /**
         * 获取模板签名列表
         */
        fun getTemplateSignList()

        /**
         * 提交模板
         */
        fun submitTemplate(operation: String, template: SmsTempItem)
    }

}
