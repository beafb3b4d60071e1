/*
 * BaseRequest subclass carrying a Long date range and a page index as Gson JSON fields.
 */
package com.bratator.courier.bean.request

import com.bratator.courier.bean.BaseRequest
import com.google.gson.annotations.SerializedName

class ConsumeRecordRequest: BaseRequest() {
    @SerializedName("startDate")
    var startDate : Long?=null
    @SerializedName("endDate")
    var endDate : Long?=null
    /**
     * Starts at 1, while the dates start null.
     */
    @SerializedName("pageIndex")
    var pageIndex : Int?=1
}
