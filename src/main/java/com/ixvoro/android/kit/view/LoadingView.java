/*
 * Keeps at most one progress dialog on screen across the app. show() hides the current dialog
 * before creating a new one. hide() clears the static reference first, so calling it again does
 * nothing.
 */
package com.ixvoro.android.kit.view;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * 全局唯一的加载提示框
 */
@SuppressWarnings("deprecation")
public class LoadingView {

    private static LoadingView sLoadingView;

    private final ProgressDialog mDialog;

    private LoadingView(Activity activity, String message, boolean cancelable) {
        mDialog = new ProgressDialog(activity);
        mDialog.setMessage(message);
        mDialog.setCancelable(cancelable);
        // A touch outside never dismisses the dialog; the back key does only when cancelable is
        // true.
        mDialog.setCanceledOnTouchOutside(false);
    }

    public static LoadingView show(Activity activity, String message, boolean cancelable) {
        hide();
        // Gives null and shows nothing for a null or finishing activity, so no window is attached
        // to an activity that is closing.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        sLoadingView = new LoadingView(activity, message, cancelable);
        sLoadingView.mDialog.show();
        return sLoadingView;
    }

    public static void hide() {
        LoadingView view = sLoadingView;
        sLoadingView = null;
        // Dismisses only a dialog still showing; any error from dismiss is swallowed.
        if (view != null && view.mDialog.isShowing()) {
            try {
                view.mDialog.dismiss();
            } catch (Exception ignored) {
                // the window may already be gone with its activity
            }
        }
    }
}
