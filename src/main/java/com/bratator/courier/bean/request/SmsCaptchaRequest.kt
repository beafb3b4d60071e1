/*
 * Data class sending a mobile and a type string, both nullable.
 */
package com.bratator.courier.bean.request

import com.bratator.courier.bean.BaseRequest

data class SmsCaptchaRequest(var mobile: String?,var type: String?): BaseRequest()
