/*
 * Pairs an operation string with a full SmsTempItem template, both non-null.
 */
package com.bratator.courier.bean.request

import com.bratator.courier.bean.BaseRequest
import com.bratator.courier.bean.response.SmsTempItem

data class EditTemplateRequest(
    var operation: String,
    var template: SmsTempItem
): BaseRequest()
