/*
 * Gson fills these three nullable fields from matching JSON keys; a key absent from the payload
 * leaves its field null.
 */
package com.bratator.courier.bean.response

import com.google.gson.annotations.SerializedName

class ChargeRecordResponse {
    @SerializedName("list")
    var list: List<ChargeRecord>? = null
    @SerializedName("sumPrice")
    var sumPrice: Float? = null
    @SerializedName("totalNum")
    var totalNum: Int? = null
}
