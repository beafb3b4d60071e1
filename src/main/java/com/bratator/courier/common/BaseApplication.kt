/*
 * Sets up, in this order, logging, preferences, network-state tracking, the network client,
 * refresh-list defaults, text-to-speech, speech recognition and Alive, but only in the app's main
 * process. The main process is found by looking up the current pid in the running-process list and
 * comparing its name to the package name. Any other process, or a missing list, skips all setup.
 */
package com.bratator.courier.common

import android.app.Application
import android.content.Context
import android.os.Process
import com.ixvoro.android.lib.api.Alive
import com.ixvoro.android.netstate.BestNetState
import com.ixvoro.lib.BsTTSConfig
import com.ixvoro.lib.Bstts
import com.bratator.courier.R
import com.bratator.courier.net.NetConst
import com.bratator.courier.net.NetManager
import com.bratator.courier.ui.recognize.BdSpeech
import com.scwang.smartrefresh.header.MaterialHeader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter

open class BaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Every process of the app creates this Application, and returning here keeps extra
        // processes from repeating the setup.
        if (!isAppMainProcess()) {
            return
        }
        UILog.init(this)
        Preference.setContext(this)
        BestNetState.init(this)//网络状态检测初始化
        NetManager.instance.init(NetConst.baseUrl)
        initSmartRefreshLayout()
        initTTS()
        initBdSpeech()
        initAlive()
    }

    private fun initBdSpeech() {//百度语音识别
        BdSpeech.init(this)
    }

    private fun initAlive() {
        Alive.getInstance().init(this, null).start()
    }

    private fun initTTS() {
        //语音初始化
        Bstts.getInstance()
            .init(this, BsTTSConfig.newOSConfig())
    }

    // SmartRefreshLayout初始化
    private fun initSmartRefreshLayout() {
        // These creators apply only when a refresh layout sets no header or footer of its own.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, _ ->
            //全局设置（优先级最低）
            MaterialHeader(context).setColorSchemeResources(R.color.colorPrimary)
        }
        SmartRefreshLayout.setDefaultRefreshFooterCreator { context, _ ->
            //全局设置（优先级最低）
            ClassicsFooter(context)
        }
    }

    /**
     * 是否为App主进程
     */
    private fun isAppMainProcess(): Boolean {

        val pid = Process.myPid()
        val processName = getProcessName(applicationContext, pid)
        return if (processName != null) {
            packageName.equals(processName, ignoreCase = true)
        } else false
    }

    /**
     * 通过进程Id获得进程名
     */
    private fun getProcessName(cxt: Context, pid: Int): String? {
        val am = cxt.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        // A null list yields null, which isAppMainProcess treats as not the main process.
        val runningApps = am.runningAppProcesses ?: return null
        for (procInfo in runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName
            }
        }
        return null
    }
}
