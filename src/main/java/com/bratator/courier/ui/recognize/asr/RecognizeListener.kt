package com.bratator.courier.ui.recognize.asr

/**
 * Callbacks for one speech recognition session. Integer codes are compared against the values in
 * BdConstant, where 0 means success and any other value means failure.
 */
interface RecognizeListener {

    /**
     * 识别错误回调
     *
     * @param code 识别的错误码
     */
    fun onRecognizeError(code: Int)

    /**
     * 部分识别结果回调
     *
     * @param code 回调的编码，0：成功
     * @param result 识别的结果
     */
    fun onRecognizePartial(code: Int, result: String)

    /**
     * 准备识别时回调
     *
     * @param success 是否准备成功，true:成功，false:失败
     * @param msg 附加信息
     */
    fun onRecognizePrepare(success: Boolean, msg: String)

    /**
     * 最终识别结果回调
     *
     * @param code 是否识别成功， 0为成功，其他为失败
     * @param result 要显示的结果
     */
    fun onRecognizeResult(code: Int, result: String)

    /**
     * 开始识别回调
     */
    fun onRecognizeStart()

    /**
     * 识别停止回调
     */
    fun onRecognizeStop()

    /**
     * 当音量变化时回调
     *
     * @param volume 音量大小
     */
    fun onVolumeChange(volume: Int)
}
