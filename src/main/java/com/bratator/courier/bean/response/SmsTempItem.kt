/*
 * Serializable template entry: title and sign are required, content may be null, and every other
 * field defaults to zero or an empty string when omitted in Kotlin calls.
 */
package com.bratator.courier.bean.response

import java.io.Serializable

data class SmsTempItem(
    var title: String,
    var sign: String,
    var content: String?,
    var templateId: Long = 0,
    var type: String = "",
    var createTime: String = "",
    var failReason: String = "",
    var isDefault: Int = 0,
    var status: Int = 0,
    var userId: Long = 0,
    var version: Int = 0
) : Serializable
