/*
 * Data class holding a nullable mobile and password for a BaseRequest.
 */
package com.bratator.courier.bean.request

import com.bratator.courier.bean.BaseRequest

data class LoginRequest(var mobile: String?, var password: String?): BaseRequest()
