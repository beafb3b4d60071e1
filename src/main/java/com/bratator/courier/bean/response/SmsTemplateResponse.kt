/*
 * Wraps a possibly null SmsTemplateList as the result of a BaseResponse.
 */
package com.bratator.courier.bean.response

import com.bratator.courier.bean.BaseResponse

data class SmsTemplateResponse(var result: SmsTemplateList?) : BaseResponse()
