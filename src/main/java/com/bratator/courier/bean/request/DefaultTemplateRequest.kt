/*
 * Data class sending one non-null template id as a BaseRequest subclass.
 */
package com.bratator.courier.bean.request

import com.bratator.courier.bean.BaseRequest

data class DefaultTemplateRequest(var templateId: Long): BaseRequest()
