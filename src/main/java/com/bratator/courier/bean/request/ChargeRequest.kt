/*
 * Gson request body with a Long date range, a page number and an order id, each starting null.
 */
package com.bratator.courier.bean.request

import com.google.gson.annotations.SerializedName

/**
 * Unlike most of the other request classes here, it does not extend BaseRequest.
 */
class ChargeRequest {
    @SerializedName("startDate")
    var startDate :Long?=null
    @SerializedName("endDate")
    var endDate : Long?=null
    @SerializedName("pageNumber")
    var pageNumber : Int?=null
    @SerializedName("orderId")
    var orderId : String? = null
}
