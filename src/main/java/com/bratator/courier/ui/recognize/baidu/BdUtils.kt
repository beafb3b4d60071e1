/*
 * Turns a recognition result's error code into a line holding the code and a short text. Codes
 * outside 1 to 10 get the unknown-error text, while the line still shows the raw code.
 */
package com.bratator.courier.ui.recognize.baidu

/**
 * 识别错误的文字说明，用于准备失败时回调
 */
fun recognizeErrorToString(result: BdRecognizeResult): String {
    val desc = when (result.errorCode) {
        1 -> "网络超时"
        2 -> "网络连接失败"
        3 -> "音频错误"
        4 -> "服务端错误"
        5 -> "客户端错误"
        6 -> "长时间未说话"
        7 -> "没有匹配的识别结果"
        8 -> "引擎忙"
        9 -> "缺少权限"
        10 -> "离线引擎错误"
        else -> "未知错误"
    }
    return "错误码：${result.errorCode}，$desc"
}
