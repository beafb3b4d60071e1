/*
 * Java-side permission checks, each a single granted test for one fixed Manifest permission, plus
 * a shortcut to this app's page in system settings, where the user can grant a permission that was
 * denied. None of the checks requests anything; they only read the current grant state.
 */
package com.bratator.courier.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

/**
 * Whether a runtime permission is granted, and the way to this app's settings page.
 */
public class PermissionUtils {

	private static boolean granted(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean write(Context context) {
		return granted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public static boolean camera(Context context) {
		return granted(context, Manifest.permission.CAMERA);
	}

	public static boolean voice(Context context) {
		return granted(context, Manifest.permission.RECORD_AUDIO);
	}

	public static boolean call(Context context) {
		return granted(context, Manifest.permission.CALL_PHONE);
	}

	public static boolean phoneState(Context context) {
		return granted(context, Manifest.permission.READ_PHONE_STATE);
	}

	/** Opens this app's details page of the system settings. */
	public static void openAppDetailSettings(Context context) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The package: URI with this app's package name selects its own details page.
		intent.setData(Uri.fromParts("package", context.getPackageName(), null));
		// NEW_TASK lets a context that is not an activity, such as the application context, start
		// the settings screen; startActivity from such a context needs this flag.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
