/*
 * Keeps one shared stack of open activities so code can reach the top one, close them all, send
 * the user to LoginActivity or end the process. Callers must push and remove activities
 * themselves, since every other method reads that stack.
 */
package com.bratator.courier.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.bratator.courier.ui.login.LoginActivity
import java.util.Stack
import kotlin.system.exitProcess

/**
 * Activity管理器
 */
class ActivityManager private constructor() {

    var activityStack: Stack<Activity> = Stack()

    /**
     * 添加到堆栈
     */
    fun addActivity(activity: Activity) {
        activityStack.add(activity)
    }

    /**
     * 从堆栈中移除
     */
    fun removeActivity(activity: Activity) {
        activityStack.remove(activity)
    }

    /**
     * 跳转到登录的[Activity]
     */
    fun startLoginActivity() {
        val activity = currentActivity()
        // The user is already on login, so nothing is closed or started.
        if (activity is LoginActivity) return
        //重新登录
        appQuit()
        // The reference was taken before appQuit cleared the stack, so it still serves as the
        // context for the new Intent.
        activity.startActivity(Intent(activity, LoginActivity::class.java))
    }

    /**
     * 获取当前的[Activity]
     */
    fun currentActivity(): Activity {
        // Throws NoSuchElementException if no activity has been added yet.
        return activityStack.lastElement()
    }


    /**
     * 关闭所有[Activity]
     */
    fun appQuit() {
        for (i in 0..(activityStack.size - 1)) {
            activityStack[i].finish()
        }
        activityStack.clear()
    }

    /**
     * 退出应用程序
     */
    fun appExit(context: Context) {
        try {
            appQuit()
            val activityManager =
                context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
            activityManager.killBackgroundProcesses(context.packageName)
            exitProcess(0)
        } catch (e: Exception) {
            //  Ignore
            e.toString()
        }

    }

    companion object {
        private val sInstance: ActivityManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            ActivityManager()
        }

        fun getInstance(): ActivityManager = sInstance
    }
}
