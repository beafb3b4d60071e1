/*
 * Serializable data class of four nullable number slots; every parameter has a default, so a
 * no-argument constructor exists.
 */
package com.bratator.courier.bean.other

import java.io.Serializable

data class SmsNumber(

    var number01: String? = "",
    var number02: String? = "",
    var number03: String? = "",
    var number04: String? = ""

) : Serializable {

}
