/*
 * Gson body pairing a bundle id with a pay way string, both starting null.
 */
package com.bratator.courier.bean.request

import com.google.gson.annotations.SerializedName

class CreateChargeOrderRequest {
    @SerializedName("bundleId")
    var bundleId : Int?=null
    @SerializedName("payWay")
    var payWay : String?=null
}
