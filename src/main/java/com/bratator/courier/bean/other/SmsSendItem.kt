/*
 * Serializable data class for one outgoing SMS, where only receiverPhone and shelfNumber are
 * required; ids default to 0, smsNumber to null, and the phoneRepeat and codeRepeat flags to
 * false.
 */
package com.bratator.courier.bean.other

import java.io.Serializable

data class SmsSendItem(

    var receiverPhone: String,

    var shelfNumber: String,

    var recordId: Long = 0,

    var templateId: Long = 0,

    var smsNumber: SmsNumber? = null,

    var receiverName: String = "",

    var phoneRepeat: Boolean = false,

    var codeRepeat: Boolean = false

) : Serializable {

}
