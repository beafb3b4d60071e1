/*
 * Gson fills a record list plus two separate counts; nothing here ties recordCount to detailList's
 * size, and all three may be null.
 */
package com.bratator.courier.bean.response

import com.google.gson.annotations.SerializedName

class ConsumeRecordResponse {
    @SerializedName("detailList")
    var detailList: List<ConsumeRecord>? = null
    @SerializedName("recordCount")
    var recordCount: Int? = null
    @SerializedName("smsSendCount")
    var smsSendCount: Int? = null
}
