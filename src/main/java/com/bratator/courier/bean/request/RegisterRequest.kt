/*
 * Has the same four nullable fields as ForgetPwdRequest: mobile, captcha, password and
 * confirmation.
 */
package com.bratator.courier.bean.request

import com.bratator.courier.bean.BaseRequest

data class RegisterRequest(
    var mobile: String?,
    var smsCaptcha: String?,
    var password: String?,
    var confirmPassword: String?
): BaseRequest()
