package com.bratator.courier.bean.response

import com.bratator.courier.bean.other.RechargeItem

/**
 * The SMS bundles on sale.
 */
class RechargeListResponse {
    var list: List<RechargeItem>? = null
}
