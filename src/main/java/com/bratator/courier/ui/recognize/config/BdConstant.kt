/*
 * Holds integer result codes for speech recognition: 0 marks success, -1 a general error, and the
 * other values name network, timeout, noise or no-speech failures.
 */
package com.bratator.courier.ui.recognize.config

object BdConstant {

    const val RECOGNIZE_ERROR = -1

    /**
     * 识别成功
     */
    const val RECOGNIZE_SUCCESS = 0;

    /**
     * 网络问题
     */
    const val RECOGNIZE_NET_ERROR = 1

    /**
     * 网络连接超时
     */
    const val RECOGNIZE_NET_OUT = 2

    /**
     * 音频超时/长时间不说话
     */
    const val RECOGNIZE_ERROR_TIME_OUT = 6

    /**
     * 噪音过大
     */
    const val RECOGNIZE_ERROR_NOISE = 7

    /**
     * 未检测出语音
     */
    const val RECOGNIZE_ERROR_NO_SPEAK = 10
}
