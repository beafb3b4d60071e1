/*
 * Carries mobile, SMS captcha, new password and its confirmation, all nullable.
 */
package com.bratator.courier.bean.request

import com.bratator.courier.bean.BaseRequest

data class ForgetPwdRequest(
    var mobile: String?,
    var smsCaptcha: String?,
    var password: String?,
    var confirmPassword: String?
): BaseRequest()
