/*
 * Wraps an optional User; generated equals, hashCode and toString consider only that field.
 */
package com.bratator.courier.bean.response

import com.bratator.courier.bean.BaseResponse
import com.bratator.courier.bean.User

data class LoginResponse(
    var result: User?
) : BaseResponse()
