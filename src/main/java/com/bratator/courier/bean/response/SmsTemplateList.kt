/*
 * Paged holder for SMS template items: page counters plus a list that may be null.
 */
package com.bratator.courier.bean.response

import java.io.Serializable

data class SmsTemplateList(
    var currentPage: Int,
    var pageSize: Int,
    var totalNum: Int,
    var totalPage: Int,
    var list: MutableList<SmsTempItem>?
) : Serializable
