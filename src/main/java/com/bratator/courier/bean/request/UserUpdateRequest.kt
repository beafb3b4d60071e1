/*
 * Body of a user update call built on BaseRequest: a new user name, or the old, new and confirmed
 * passwords, each serialized under its own name.
 */
package com.bratator.courier.bean.request

import com.bratator.courier.bean.BaseRequest
import com.google.gson.annotations.SerializedName

/**
 * Either userName alone, or the three (MD5) passwords alone.
 */
class UserUpdateRequest : BaseRequest() {
    @SerializedName("userName")
    var userName: String? = null
    @SerializedName("oldPassword")
    var oldPassword: String? = null
    @SerializedName("newPassword")
    var newPassword: String? = null
    @SerializedName("confirmPassword")
    var confirmPassword: String? = null
}
