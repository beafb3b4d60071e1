package com.bratator.courier.ui.recognize.asr

import android.content.Context

/**
 * 语音识别引擎：先 prepare，准备好后 start 开始一次识别，stop 结束并出最终结果，cancel 放弃本次识别
 */
interface Asr {
    fun prepare(context: Context, listener: RecognizeListener)

    fun isPrepared(): Boolean

    fun start()

    fun stop()

    fun cancel()
}
