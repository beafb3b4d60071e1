/*
 * Wraps a list of resend entries, where each nested ResendSms names a record id, receiver phone,
 * shelf number and template id.
 */
package com.bratator.courier.bean.request

import com.bratator.courier.bean.BaseRequest
import com.google.gson.annotations.SerializedName

class ResendSmsRequest: BaseRequest() {
    @SerializedName("resendInfoList")
    var resendInfoList : List<ResendSms>? = null

    /**
     * Declared as a nested class rather than inner, so it needs no outer instance.
     */
    class ResendSms{
        @SerializedName("recordId")
        var recordId: Long? = null
        @SerializedName("receiverPhone")
        var receiverPhone : String?=null
        @SerializedName("shelfNumber")
        var shelfNumber : String? = null
        @SerializedName("templateId")
        var templateId: Long? = null
    }

}
