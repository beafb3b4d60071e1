package com.bratator.courier.bean.response

/**
 * A new charge order: its id (polled through rechargeList) and the payment app's order string.
 */
class CreateChargeOrderResponse {
    var orderId: String? = null
    var payStr: String? = null
}
