/*
 * Serializable data class pairing a resend type with phone and SMS counts, an optional SmsTempItem
 * template and smsNoNumberCount; the counts default to zero and the template to null.
 */
package com.bratator.courier.bean.other

import com.bratator.courier.bean.response.SmsTempItem
import java.io.Serializable

data class SmsResendConfirm(

    var type: String,

    var phoneCount: Int = 0,

    var smsCount: Int = 0,

    var template: SmsTempItem? = null,

    var smsNoNumberCount: Int = 0

) : Serializable {

}
