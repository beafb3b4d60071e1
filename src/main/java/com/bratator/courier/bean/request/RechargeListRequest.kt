/*
 * Request body carrying the page number of a recharge list query.
 */
package com.bratator.courier.bean.request

import com.google.gson.annotations.SerializedName

class RechargeListRequest {
    @SerializedName("pageNumber")
    var pageNumber: Int? = null
}
