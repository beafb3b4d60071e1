/*
 * Carries a list of records with the total item count, the current page index and the number of
 * pages.
 */
package com.bratator.courier.bean.response

import java.io.Serializable

/**
 * One page of SMS records.
 */
class MessageRecordResponse : Serializable {
    var smsRecordList: List<MessageRecord>? = null
    var itemCount: Int = 0
    var pageIndex: Int = 0
    var pageCount: Int = 0
}
