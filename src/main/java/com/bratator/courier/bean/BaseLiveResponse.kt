package com.bratator.courier.bean

/**
 * The envelope of a LiveData call: status 1 is success, result carries the answer. Failed HTTP
 * calls become status -1 with the HTTP code in errorCode (see LiveDataCallAdapter).
 */
class BaseLiveResponse<T> : BaseResponse() {
    var result: T? = null
}
