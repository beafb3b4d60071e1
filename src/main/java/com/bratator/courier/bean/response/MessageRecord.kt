package com.bratator.courier.bean.response

import com.bratator.courier.bean.other.SmsNumber
import java.io.Serializable

/**
 * One sent SMS; status compares with bean.other.SmsRecordStatus. smsNumber, isCheck, phoneRepeat
 * and codeRepeat are set on the client only.
 */
class MessageRecord : Serializable {
    var id: Long? = null
    var phoneNumber: String? = null
    var shelfNumber: String? = null
    var content: String? = null
    var status: String? = null
    var failInfo: String? = null
    var smsCount: Int = 0
    var sendDate: Long? = null
    var templateId: Long? = null
    var templateName: String? = null

    var smsNumber: SmsNumber? = null
    var isCheck: Boolean = false
    var phoneRepeat: Boolean = false
    var codeRepeat: Boolean = false
}
