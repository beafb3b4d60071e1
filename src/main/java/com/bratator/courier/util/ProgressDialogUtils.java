/*
 * Keeps one spinner dialog in a static field. Showing a new one dismisses the previous one first,
 * and dismissing clears the field whether or not the dialog was still on screen.
 */
package com.bratator.courier.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One wait dialog at a time.
 */
public class ProgressDialogUtils {

	private static ProgressDialog progressDialog;

	public static void showProgressDialog(Context context, String msg) {
		dismissProgressDialog();
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(msg);
		// With this off, the back key and outside taps do not close the dialog; only
		// dismissProgressDialog does.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public static void dismissProgressDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (IllegalArgumentException e) {
					// its window is already gone with its activity
				}
			}
			// Cleared in every case, so the static field no longer holds the dialog or the
			// activity context it was built with.
			progressDialog = null;
		}
	}
}
