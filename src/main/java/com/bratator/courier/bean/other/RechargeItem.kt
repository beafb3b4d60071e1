package com.bratator.courier.bean.other

import java.io.Serializable

/**
 * One SMS bundle on sale; id is the bundleId of a charge order.
 */
class RechargeItem : Serializable {
    var id: Int? = null
    var smsNum: Int? = null
    var tag: String? = null
    var currentPrice: String? = null
    var originalPrice: String? = null
    var slogan: String? = null
}
