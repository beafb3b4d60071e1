/*
 * Plain Serializable class, not a data class, carrying an SMS edit's type, phone, optional
 * SmsNumber and batch-change flag.
 */
package com.bratator.courier.bean.other

import java.io.Serializable

class SmsEdit(

    var type: String,
    var phone: String = "",
    var smsNumber: SmsNumber? = null,
    var isNumberBatchChange: Boolean = false

) : Serializable {

}
