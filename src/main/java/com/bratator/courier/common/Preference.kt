/*
 * Lets a class declare a property as by Preference(key, default) so that reads and writes go to
 * SharedPreferences under that key. The runtime type of the default picks the typed getter and the
 * typed setter, so one key is always read and written with the same type. The context lives in the
 * companion object and is shared by every instance.
 */
package com.bratator.courier.common

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property kept in the app's SharedPreferences file (packageName + Constant.SHARED_NAME): read
 * on every get, written on every set. T is String, Int, Long, Boolean or Float.
 * Preference.setContext must run first (BaseApplication.onCreate).
 */
class Preference<T>(private val name: String, private val default: T) : ReadWriteProperty<Any?, T> {

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var context: Context? = null

        @JvmStatic
        fun setContext(context: Context) {
            // Keeping the application context stops the static field from holding an Activity; the
            // given context is used only when applicationContext is null.
            this.context = context.applicationContext ?: context
        }

        private val prefs: SharedPreferences
            get() {
                // The file is looked up on each access, so a read before setContext fails with
                // this message rather than a null pointer.
                val ctx = context ?: throw IllegalStateException("Preference.setContext was not called")
                return ctx.getSharedPreferences(ctx.packageName + Constant.SHARED_NAME, Context.MODE_PRIVATE)
            }
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = get(name, default)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = put(name, value)

    @Suppress("UNCHECKED_CAST")
    private fun get(name: String, default: T): T = with(prefs) {
        val res: Any? = when (default) {
            is Long -> getLong(name, default)
            is String -> getString(name, default)
            is Int -> getInt(name, default)
            is Boolean -> getBoolean(name, default)
            is Float -> getFloat(name, default)
            else -> throw IllegalArgumentException("This type can't be saved into Preferences")
        }
        // The cast holds because the getter was chosen by the default's type; a null default
        // matches no branch and throws.
        res as T
    }

    private fun put(name: String, value: T) = with(prefs.edit()) {
        // apply writes to disk in the background, but a later get in the same process already sees
        // the new value.
        when (value) {
            is Long -> putLong(name, value)
            is String -> putString(name, value)
            is Int -> putInt(name, value)
            is Boolean -> putBoolean(name, value)
            is Float -> putFloat(name, value)
            else -> throw IllegalArgumentException("This type can't be saved into Preferences")
        }.apply()
    }
}
