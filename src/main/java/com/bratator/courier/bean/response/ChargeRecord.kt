/*
 * Holds one charge order as received. Every field except status is nullable, and status is 0 when
 * absent.
 */
package com.bratator.courier.bean.response

import java.io.Serializable

/**
 * One charge order; status compares with bean.other.PayStatus.
 */
class ChargeRecord : Serializable {
    var orderId: String? = null
    var createTime: Long? = null
    var payWay: String? = null
    var price: Double? = null
    var smsNum: Int? = null
    var status: Int = 0
    var errMsg: String? = null
}
