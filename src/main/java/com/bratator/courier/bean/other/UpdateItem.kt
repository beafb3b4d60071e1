/*
 * Serializable data class holding a version string and its content text, both required.
 */
package com.bratator.courier.bean.other

import java.io.Serializable

data class UpdateItem(

    var version: String,
    var content: String

) : Serializable {

}
