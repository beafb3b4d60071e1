package com.bratator.courier.util

import android.content.Context
import android.util.DisplayMetrics

/**
 * 获取屏幕显示信息
 */
@Suppress("UNUSED")
fun getDisplayMetrics(context: Context): DisplayMetrics {
    return context.resources.displayMetrics /*获取分辨率*/
}

/**
 * dp/sp转px
 * @param context  上下文
 * @param dpValue  dp值
 * @return px值
 */
@Suppress("UNUSED")
fun dp2px(context: Context, dpValue: Int): Int {
    val scale: Float = getDisplayMetrics(context).density
    // Adding 0.5 before truncating rounds positive values to the nearest pixel: 10 dp at density
    // 2.75 gives 27.5 + 0.5, so 28.
    return (dpValue * scale + 0.5f).toInt()
}

/**
 * dp/sp转px
 * @param context  上下文
 * @param spValue  sp值
 * @return px值
 */
@Suppress("UNUSED")
fun sp2px(context: Context, spValue: Int): Int {
    // scaledDensity follows the user's font size setting, so results change with it.
    val fontScale = getDisplayMetrics(context).scaledDensity
    return (spValue * fontScale + 0.5f).toInt()
}

/**
 * px转dp
 * @param context  上下文
 * @param pxValue  px值
 * @return dp值
 */
@Suppress("UNUSED")
fun px2dp(context: Context, pxValue: Int): Int {
    val scale: Float = getDisplayMetrics(context).density
    // 100 px at density 3.0 gives 33.33 + 0.5, truncated to 33.
    return (pxValue / scale + 0.5f).toInt()
}

/**
 * Extension form of [dp2px].
 */
@JvmName("dp2pxOf")
fun Context.dp2px(dpValue: Int): Int = dp2px(this, dpValue)
