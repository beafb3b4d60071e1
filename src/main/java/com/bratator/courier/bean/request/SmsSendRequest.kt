/*
 * Sends a non-null list of SmsSendItem entries as one BaseRequest.
 */
package com.bratator.courier.bean.request

import com.bratator.courier.bean.BaseRequest
import com.bratator.courier.bean.other.SmsSendItem

data class SmsSendRequest(var infoList: List<SmsSendItem>): BaseRequest()
