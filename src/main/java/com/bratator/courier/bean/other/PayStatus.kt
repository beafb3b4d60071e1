/*
 * Integer payment-state codes: unpaid is 0, success 1, fail 2.
 */
package com.bratator.courier.bean.other

object PayStatus {

    const val UNPAID = 0

    const val SUCCESS = 1
    const val FAIL = 2

}
