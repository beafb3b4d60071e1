/*
 * Static wrappers over android.util.Log. String.valueOf turns a null message into the text "null".
 */
package com.bratator.courier.util;

import android.util.Log;

public class MyLogger {

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}
}
