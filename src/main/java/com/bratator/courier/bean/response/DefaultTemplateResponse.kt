/*
 * Adds one String result to BaseResponse; data-class equality compares only that result.
 */
package com.bratator.courier.bean.response

import com.bratator.courier.bean.BaseResponse

data class DefaultTemplateResponse(
    var result: String
) : BaseResponse()
