/*
 * Builds a recognition pid from a model name; the constructor is private, so callers start from
 * create() and chain model().
 */
package com.bratator.courier.ui.recognize.baidu

/**
 * 百度识别的 pid：由语言和模型组成，普通话搜索模型为 1536，普通话输入法模型为 1537
 */
class BdPidBuilder private constructor() {

    private var model = "input"

    fun model(model: String): BdPidBuilder {
        this.model = model
        return this
    }

    /**
     * Only "search" selects the search pid; the default "input" and any other name give the input
     * pid.
     */
    fun toPId(): Int = when (model) {
        "search" -> 1536
        else -> 1537
    }

    companion object {
        @JvmStatic
        fun create(): BdPidBuilder = BdPidBuilder()
    }
}
