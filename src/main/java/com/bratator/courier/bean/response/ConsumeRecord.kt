/*
 * Gson maps one consume entry; dateTime is kept as a raw, unparsed string.
 */
package com.bratator.courier.bean.response

import com.google.gson.annotations.SerializedName

class ConsumeRecord {
    @SerializedName("cost")
    var cost: Int? = null
    @SerializedName("dateTime")
    var dateTime: String? = null
}
