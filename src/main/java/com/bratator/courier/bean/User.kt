/*
 * Serializable user data class; isLogin starts false and is declared in the body, so equals,
 * hashCode and copy ignore it.
 */
package com.bratator.courier.bean

import java.io.Serializable

data class User(var mobile: String, var username: String, var token: String) : Serializable {

    var isLogin = false
}
