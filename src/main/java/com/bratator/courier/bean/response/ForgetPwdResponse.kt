/*
 * Nullable Boolean result on BaseResponse; callers must handle null apart from false.
 */
package com.bratator.courier.bean.response

import com.bratator.courier.bean.BaseResponse

data class ForgetPwdResponse(
    var result: Boolean?
) : BaseResponse()
