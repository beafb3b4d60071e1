package com.bratator.courier.bean.response

import com.bratator.courier.bean.BaseResponse

/**
 * The signs a template may use.
 */
data class TemplateSignResponse(
    var result: ArrayList<String>
) : BaseResponse()
