/*
 * Query body for a page of SMS records. It adds a time range, paging, a status filter and search
 * text to the BaseRequest fields, and every field may be left null.
 */
package com.bratator.courier.bean.request

import com.bratator.courier.bean.BaseRequest
import com.google.gson.annotations.SerializedName

/**
 * Times are epoch millis; status is one of bean.other.SmsRecordStatus, null for all.
 */
class SmsRecordRequest : BaseRequest() {
    @SerializedName("fromDateTime")
    var fromDateTime: Long? = null
    @SerializedName("toDateTime")
    var toDateTime: Long? = null
    @SerializedName("pageIndex")
    var pageIndex: Int? = null
    @SerializedName("pageSize")
    var pageSize: Int? = null
    @SerializedName("status")
    var status: String? = null
    @SerializedName("searchValue")
    var searchValue: String? = null
}
