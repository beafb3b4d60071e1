package com.bratator.courier.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

/**
 * A new Gson per call; by default it leaves out null fields.
 */
fun toJson(src: Any): String = Gson().toJson(src)

fun <T> fromJson(json: String, typeOfT: Type): T? {
    // Empty input returns null without calling Gson; malformed JSON still throws from Gson.
    return if (json.isNotEmpty()) Gson().fromJson<T>(json, typeOfT) else null
}

fun <T : Any> fromJson(json: String, typeOfT: Class<T>): T? {
    return if (json.isNotEmpty()) Gson().fromJson(json, typeOfT) else null
}

/**
 * 使用方式：
 * data class A<T>(val a:T)
 *
 *   when(a){
 *       "a"-> fromJson<A<String>>(a, getJsonType<A<String>>())?.let {}
 *       "b"-> fromJson<A<Int>>(a, getJsonType<A<Int>>())?.let {}
 *   }
 * */
inline fun <reified T> getJsonType(): Type = object : TypeToken<T>() {}.type

/**
 * Extension form of [toJson].
 */
@JvmName("toJsonOf")
fun Any.toJson(): String = toJson(this)
