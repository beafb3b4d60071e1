/*
 * Nullable Boolean result on BaseResponse; null and false are distinct outcomes for callers.
 */
package com.bratator.courier.bean.response

import com.bratator.courier.bean.BaseResponse

data class SmsCaptchaResponse(
    var result: Boolean?
) : BaseResponse()
