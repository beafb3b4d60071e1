/*
 * Gson maps two voice switches; each stays null when its key is missing.
 */
package com.bratator.courier.bean.response

import com.google.gson.annotations.SerializedName

class Config {
    @SerializedName("buttonVoice")
    var buttonVoice: Boolean? = null
    @SerializedName("scanVoice")
    var scanVoice: Boolean? = null
}
