/*
 * Singleton that records an application context and an optional notification in init, then marks
 * itself started and logs the start. start returns without effect before init or when called a
 * second time. The fields are neither volatile nor synchronized.
 */
package com.ixvoro.android.lib.api;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

/**
 * 进程保活: 在 Application.onCreate 中 init 后 start。
 */
public final class Alive {

    private static final String TAG = "Alive";
    private static final Alive INSTANCE = new Alive();

    private Context mContext;
    private Notification mNotification;
    private boolean mStarted;

    private Alive() {
    }

    public static Alive getInstance() {
        return INSTANCE;
    }

    /**
     * @param context      上下文
     * @param notification 前台通知, 为 null 时不显示通知
     */
    public Alive init(Context context, Notification notification) {
        // Prefers the application context and falls back to the given context when that is null; a
        // null context argument throws.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mNotification = notification;
        return this;
    }

    public void start() {
        if (mContext == null || mStarted) {
            return;
        }
        // Nothing resets the flag, so start takes effect at most once per process.
        mStarted = true;
        Log.i(TAG, "keep alive started for " + mContext.getPackageName()
                + (mNotification == null ? "" : " with notification"));
    }
}
