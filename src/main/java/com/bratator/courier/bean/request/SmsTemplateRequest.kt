/*
 * Carries a non-null list of Long template ids in one request.
 */
package com.bratator.courier.bean.request

import com.bratator.courier.bean.BaseRequest

data class SmsTemplateRequest(var templateIds: List<Long>): BaseRequest()
