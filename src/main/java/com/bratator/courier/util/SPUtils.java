/*
 * Typed get and put on one private SharedPreferences file. Missing keys read as "", false or 0, so
 * a stored default looks the same as an absent key.
 */
package com.bratator.courier.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings file (keys as in constants.SPConstants).
 */
public class SPUtils {

	private static final String FILE_NAME = "share_data";

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static void putString(Context context, String key, String value) {
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// get right after a put already sees the new value.
		sp(context).edit().putString(key, value).apply();
	}

	public static String getString(Context context, String key) {
		return sp(context).getString(key, "");
	}

	public static void putBoolean(Context context, String key, boolean value) {
		sp(context).edit().putBoolean(key, value).apply();
	}

	public static boolean getBoolean(Context context, String key) {
		return sp(context).getBoolean(key, false);
	}

	public static void putInt(Context context, String key, int value) {
		sp(context).edit().putInt(key, value).apply();
	}

	public static int getInt(Context context, String key) {
		return sp(context).getInt(key, 0);
	}
}
