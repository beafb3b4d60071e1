/*
 * Network checks. isNetAvailable asks ConnectivityManager for a connected active network, and
 * checkURL probes a URL off the main thread and reports through a callback.
 */
package com.bratator.courier.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bratator.courier.inter.URLCallBack;

import java.net.HttpURLConnection;
import java.net.URL;

public class NetCheckUtils {

	public static boolean isNetAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Tells on a worker thread whether url answers 200. */
	public static void checkURL(final String url, final URLCallBack callBack) {
		// Each call starts a new bare thread. The callback runs on that worker thread, not the
		// main thread, so any UI work must be posted back.
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ok = false;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					// HEAD fetches only the status line and headers. Any exception, including a
					// connect or read timeout after 5 s each, reports false.
					conn.setRequestMethod("HEAD");
					ok = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
					conn.disconnect();
				} catch (Exception e) {
					ok = false;
				}
				callBack.doCallBack(ok);
			}
		}).start();
	}
}
