package com.bratator.courier.bean

import java.io.Serializable

/**
 * Common head of the backend's answers: status 1 is success, otherwise errorCode and errorMsg say why.
 * Open so each response type subclasses it.
 */
open class BaseResponse : Serializable {
    var status: Int = 0
    var errorCode: Int = 0
    var errorMsg: String? = null
}
