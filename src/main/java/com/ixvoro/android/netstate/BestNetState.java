/*
 * Answers whether the device has a connected network, reading the connectivity service through a
 * context stored by init on each call.
 */
package com.ixvoro.android.netstate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态检测: init 保存 Application 上下文, available 读取设备当前的连接状态。
 */
public final class BestNetState {

    private static Context sContext;

    private BestNetState() {
    }

    /**
     * 网络状态检测初始化
     *
     * @param context 一般为 Application
     */
    public static void init(Context context) {
        // Stores the application context when there is one, so the static field does not hold the
        // caller's own context.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * 网络是否可用; 未初始化时无法检测, 视为可用
     */
    public static boolean available() {
        Context context = sContext;
        if (context == null) {
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the connectivity service the state can't be read, so, as before init, it reports
        // available.
        if (manager == null) {
            return true;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one not yet connected, counts as unavailable.
        return info != null && info.isConnected();
    }
}
