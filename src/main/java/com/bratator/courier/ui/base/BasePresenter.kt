/*
 * Presenters implement cancelRequest to stop their pending work.
 */
package com.bratator.courier.ui.base

interface BasePresenter {

    fun cancelRequest()
}
