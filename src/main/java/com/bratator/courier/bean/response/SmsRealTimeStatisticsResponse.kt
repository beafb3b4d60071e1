/*
 * Three required counts; nothing here checks that successCount plus failedCount equals sendCount.
 */
package com.bratator.courier.bean.response

import java.io.Serializable

data class SmsRealTimeStatisticsResponse(
    var failedCount: Int,
    var sendCount: Int,
    var successCount: Int
) : Serializable
