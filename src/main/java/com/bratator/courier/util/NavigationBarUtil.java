/*
 * Reads framework resources to tell whether a soft navigation bar is shown and how tall it is.
 */
package com.bratator.courier.util;

import android.content.Context;
import android.content.res.Resources;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

public class NavigationBarUtil {

	/** Whether the device draws a soft navigation bar. */
	public static boolean checkDeviceHasNavigationBar(Context context) {
		Resources res = context.getResources();
		int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
		// When the framework flag is missing, the code infers from hardware keys. A device with
		// neither a permanent menu key nor a back key is taken to draw a soft bar.
		if (id > 0) {
			return res.getBoolean(id);
		}
		boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
		boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		return !hasMenuKey && !hasBackKey;
	}

	/** Height of the navigation bar in px. */
	public static int getVirtualBarHeigh(Context context) {
		Resources res = context.getResources();
		int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
		// Gives 0 when the framework dimension is absent. Otherwise it gives the resource size,
		// whether or not the bar is actually shown.
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}
}
