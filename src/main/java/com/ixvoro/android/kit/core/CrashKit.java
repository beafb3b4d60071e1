/*
 * Installs a process-wide uncaught exception handler that shows a toast and logs the crash with
 * the Android version and device model. It then either lets a callback absorb the crash or passes
 * it on to the previously installed handler. watching must be called for any of this to take
 * effect. setToastText may be called before or after watching, because the text is read when a
 * crash occurs.
 */
package com.ixvoro.android.kit.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvoro.android.kit.R;
import com.ixvoro.android.kit.view.develop.LogView;

import java.util.Locale;

@SuppressWarnings({"WeakerAccess", "unused", "UnusedReturnValue"})
public class CrashKit extends BestKit {

    // When this is null or empty, the library's default string resource is shown instead.
    private String mToastText;

    CrashKit() {
    }

    /**
     * 当发生崩溃异常时，显示的提示语
     *
     * @param text 提示语
     * @return 返回自身
     */
    public CrashKit setToastText(String text) {
        mToastText = text;
        return this;
    }

    // Captures the handler that is installed at call time, so calling watching twice places the
    // second handler in front of the first.
    public void watching(final Context context, final CrashCallback... callbacks) {
        // default UncaughtExceptionHandler:
        final Thread.UncaughtExceptionHandler defaultHandler =
                Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @SuppressLint("ShowToast")
            @Override
            @SuppressWarnings("InfiniteRecursion")
            public void uncaughtException(Thread thread, Throwable throwable) {
                // show toast:
                new Thread() {
                    @Override
                    public void run() {
                        // Toast needs a Looper on this thread. A fresh thread is used because the
                        // crashing thread is busy inside this handler and cannot process messages.
                        Looper.prepare();
                        String toastText = isEmpty(mToastText)
                                ? view().getString(context, R.string.tip_app_exception)
                                : mToastText;
                        Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
                        Looper.loop();
                    }
                }.start();

                // Failures while logging are printed and do not stop the callback or hand-off
                // steps below.
                try {
                    try {
                        logger().log(throwable, String.format(Locale.US,
                                "Android: %s-%s", phone().getVersion(), phone().getModel()));
                        if (logger().isLoggable()) {
                            LogView.show(throwable);
                        }
                    } catch (Throwable logError) {
                        logError.printStackTrace();
                    }

                    // Only the first callback is consulted. If it returns true, the handler
                    // returns and the crash is not passed on.
                    CrashCallback callback = null;
                    if (!isEmpty(callbacks) && callbacks.length >= 1) {
                        callback = callbacks[0];
                    }
                    if (callback == null || !callback.caughtException(context, throwable)) {
                        // hand over to the default handler, or kill self process:
                        Thread.sleep(1500);
                        if (defaultHandler != null) {
                            defaultHandler.uncaughtException(thread, throwable);
                        } else {
                            System.exit(0);
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }
                } catch (Throwable tw) {
                    tw.printStackTrace();
                }
            }
        });
    }

    /**
     * 异常闪退捕获
     */
    public interface CrashCallback {
        /**
         * 捕获到异常闪退异常
         *
         * @param context   上下文
         * @param throwable 捕获到的异常
         * @return 返回false时，仍然会执行闪退
         */
        boolean caughtException(@Nullable Context context, @NonNull Throwable throwable);
    }
}
