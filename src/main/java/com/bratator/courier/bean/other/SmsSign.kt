/*
 * Serializable data class pairing a sign string with a select flag that starts false.
 */
package com.bratator.courier.bean.other

import java.io.Serializable

data class SmsSign(

    var sign: String,

    var select: Boolean = false

) : Serializable {

}
