/*
 * Carries an optional EditTemplateResult; generated equals and toString cover only result.
 */
package com.bratator.courier.bean.response

import com.bratator.courier.bean.BaseResponse

data class EditTemplateResponse(
    var result: EditTemplateResult?
) : BaseResponse()
