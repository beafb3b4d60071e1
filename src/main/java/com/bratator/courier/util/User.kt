package com.bratator.courier.util

import com.bratator.courier.bean.User
import com.bratator.courier.bean.response.Config
import com.bratator.courier.common.Constant
import com.bratator.courier.common.Preference

/**
 * The site code this app asks the update server about.
 */
const val siteCode: String = "courier_android"

/**
 * The logged-in user stored as JSON under "user" at login; null when none or unreadable.
 */
fun getUser(): User? {
    val json by Preference(Constant.KEY_USER, "")
    return try {
        fromJson(json, User::class.java)
    } catch (e: Exception) {
        null
    }
}

fun isLogin(): Boolean = getUser()?.isLogin == true

/**
 * The settings stored as JSON under "config"; null when none or unreadable.
 */
val config: Config?
    get() {
        val json by Preference(Constant.KEY_CONFIG, "")
        return try {
            fromJson(json, Config::class.java)
        } catch (e: Exception) {
            null
        }
    }

/**
 * Function form of [config].
 */
@JvmName("readConfig")
fun getConfig(): Config? = config
