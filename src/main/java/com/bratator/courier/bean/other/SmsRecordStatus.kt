/*
 * String status codes for an SMS record: sending, success or fail.
 */
package com.bratator.courier.bean.other

object SmsRecordStatus {

    const val SENDING = "sending"

    const val SUCCESS = "success"

    const val FAIL = "fail"

}
