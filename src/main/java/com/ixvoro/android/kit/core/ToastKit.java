/*
 * Shows short toasts from any thread. show hands the work to the UI thread through executor() when
 * needed, and makeToast cancels the previous toast held in mToast before showing the new one, so
 * at most one toast from this instance is visible.
 */
package com.ixvoro.android.kit.core;

import android.content.Context;
import android.widget.Toast;

import java.util.concurrent.Callable;

@SuppressWarnings("unused")
public class ToastKit extends BestKit {

    private Toast mToast;

    ToastKit() {
        super();
    }

    public void show(String text) {
        // Uses the context returned by getContext().
        show(getContext(), text);
    }

    public void show(Context context, int strId) {

        // A null context or a resource id of 0 is ignored before the string lookup.
        if (isNull(context) || strId == 0) { return; }

        String text = view().getString(context, strId);
        show(context, text);
    }

    public void show(final Context context, final String text) {

        if (isNull(context) || isEmpty(text)) { return; }

        // Toasts are made on the main thread, so calls from other threads post makeToast to the UI
        // thread.
        if (executor().isMainThread()) {
            makeToast(context, text);
        } else {
            executor().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    makeToast(context, text);
                }
            });
        }
    }

    /**
     * 取消上一个 Toast 后再显示新的
     */
    private Toast makeToast(final Context context, final String text) {
        return runSafely(new Callable<Toast>() {
            @Override
            public Toast call() {

                // mToast is touched only here, and show always runs makeToast on the main thread.
                if (mToast != null) {
                    mToast.cancel();
                    mToast = null;
                }

                mToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
                mToast.show();

                return mToast;
            }
        });
    }
}
