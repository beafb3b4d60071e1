/*
 * Nullable Boolean result; a missing value stays null rather than becoming false.
 */
package com.bratator.courier.bean.response

import com.bratator.courier.bean.BaseResponse

data class RegisterResponse(
    var result: Boolean?
) : BaseResponse()
