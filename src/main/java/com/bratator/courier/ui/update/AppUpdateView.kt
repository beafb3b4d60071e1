/*
 * Drives the app update flow through the AppUpdate library: version check, background download and
 * install prompt. An entry method sets whether toasts appear, then update stores a weak reference
 * to the activity and starts a check with the shared listener. If the check finds a version whose
 * APK is already downloaded, an UpdateDialog is shown at once. Otherwise a download starts, and
 * the dialog is shown when it succeeds. The dialog's button sends an install intent for the
 * downloaded APK. All of this state lives on one lazily created instance.
 */
package com.bratator.courier.ui.update

import android.app.Activity
import android.content.Intent
import android.view.View
import com.ixvoro.android.appupdate.AppUpdate
import com.ixvoro.android.appupdate.AppUpdateListener
import com.bratator.courier.net.NetConst
import com.bratator.courier.util.logI
import com.bratator.courier.util.showShort
import com.bratator.courier.util.siteCode
import java.lang.ref.WeakReference

class AppUpdateView private constructor() {
    companion object {
        /**
         * SYNCHRONIZED lazy builds the instance once, even when first accessed from several
         * threads.
         */
        private val sInstance: AppUpdateView by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { AppUpdateView() }

        fun getInstance(): AppUpdateView = sInstance
    }

    //当前页面
    private var activity: WeakReference<Activity>? = null

    private var updateDialog: UpdateDialog? = null

    private var showDialog = false

    private var TAG = "AppUpdateView"
    /**
     * Gates every toast from the listener. It is true for update and false for updateBySilence.
     */
    private var showToast = true

    /**
     * 检查更新并提示
     * */
    fun update(activity: Activity) {
        // This is set before the busy check in update, so even a call that update rejects changes
        // whether a running check's callbacks show toasts.
        showToast = true
        update(activity, true)
    }

    /**
     * 后台更新
     *
     */
    fun updateBySilence(activity: Activity) {
        showToast = false
        update(activity, true)
    }


    /**
     * This one listener is registered on every check, so all callbacks go through the toast gate
     * and the weak activity reference.
     */
    private val updateListener = object : AppUpdateListener {
        override fun onCheckStart() {
            logI(TAG, "onCheckStart")
            showToastText("正在检查更新")
        }

        override fun onDownloadStart() {
            logI(TAG, "onDownloadStart")
        }

        override fun onCheckFail(message: String?, throwable: Throwable?) {
            logI(TAG, "onCheckFail:${message}")
            showToastText("检测更新失败，请重试！")
            // A failed check closes any open dialog. A failed download only shows a toast.
            dismiss()
        }

        override fun onDownloadFail(message: String?, throwable: Throwable?) {
            logI(TAG, "onDownloadFail:${message}")
            showToastText("下载更新失败，请重试！")
        }

        override fun onCheckSuccess(success: Boolean) {
            logI(TAG, "onCheckSuccess:${success}")

            if (success) {
                // An APK that is already downloaded skips the download and goes straight to the
                // install prompt.
                if (AppUpdate.get().isAppDownloaded) {
                    showUpdateDialog()
                } else {
                    showToastText("检测到新版本")
                    //后台下载
                    AppUpdate.get().startDownload()
                }
            } else {
                // A result of false means no newer version was found.
                showToastText("当前是新版本")
            }
        }

        override fun onDownloadSuccess() {
            if (AppUpdate.get().isAppDownloaded) {
                showUpdateDialog()
            }
        }

        override fun onDownloadProgress(progress: Long) {
            logI(TAG, "onCheckSuccess:${progress}")
        }

    }

    /**
     * 是否需要更新
     *
     * @param activity
     */
    fun update(activity: Activity, showDialog: Boolean) {
        // A finishing activity could not host toasts or a dialog, so the request is dropped.
        if (activity.isFinishing) {
            return
        }

        //更新请求正在进行
        if (AppUpdate.get().isUpdateChecking || AppUpdate.get().isDownloading) {
            // A check or download is already running, so the new request is ignored rather than
            // restarting it.
            return
        }

        // The weak reference lets the singleton outlive the activity without keeping it in memory.
        this.activity = WeakReference(activity)
        this.showDialog = showDialog

        //终止正在进行的更新请求
        AppUpdate.get().cancel()

        //请求更新
        AppUpdate.get()
            .setApiUrl(NetConst.updateUrl)
            .setAppUpdateListener(updateListener)
            .setSiteCode(siteCode)
            .checkUpdate()
    }

    private fun showToastText(message: String) {
        if (!showToast) return
        val currActivity = activity ?: return
        // Toasts use the application context but are skipped once the activity is gone or
        // finishing.
        if (currActivity?.get() == null || currActivity.get()!!.isFinishing) {
            return
        }
        showShort(currActivity.get()!!.applicationContext, message)
    }


    private fun showUpdateDialog() {
        // Any earlier dialog is closed first, so a new one is always built for the current
        // activity.
        dismiss()
        val currActivity = activity ?: return

        if (currActivity.get() == null || currActivity.get()!!.isFinishing) {
            return
        }
        if (updateDialog == null) {
            updateDialog = UpdateDialog(
                currActivity.get()!!, AppUpdate.get().appInfo,
                object : UpdateDialog.OnUpdateClickListener {
                    override fun onStartUpdate(view: View?) {
                        install()
                    }
                })
        }

        // If the activity is finishing or the dialog is already showing, the reference is dropped
        // so a later call creates a fresh dialog.
        if (!currActivity.get()!!.isFinishing && !updateDialog!!.isShowing) {
            updateDialog!!.show()
        } else {
            updateDialog = null
        }
    }

    private fun dismiss() {
        // Errors from dismissing are printed and swallowed, and the reference is cleared in every
        // case.
        try {
            updateDialog?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        updateDialog = null
    }

    private fun install() {
        // If the activity is gone or finishing, install does nothing and no installer is launched.
        val currActivity = activity?.get()

        if (currActivity == null || currActivity.isFinishing) {
            return
        }
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(
            AppUpdate.get().apkUri,
            "application/vnd.android.package-archive"
        )
        // The grant flags let the app that handles the package-archive type read the APK through
        // its URI.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        currActivity.startActivity(intent)
    }
}
