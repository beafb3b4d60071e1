/*
 * Holds a reason string and integer status, both required at construction; Serializable.
 */
package com.bratator.courier.bean.response

import java.io.Serializable

data class EditTemplateResult(
    var reason: String,
    var status: Int
) : Serializable
