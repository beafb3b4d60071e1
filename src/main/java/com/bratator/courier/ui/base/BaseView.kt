/*
 * Views implement onFail to receive a failure message, which may be null.
 */
package com.bratator.courier.ui.base

interface BaseView {

    fun onFail(message: String?)
}
