/*
 * Stand-in for the JPush SDK (cn.jpush.android.api, not served by any registry). There is no push
 * server here: init registers this install under a random registration id (kept in the app's
 * preferences, so it stays the same), and stopPush/resumePush switch delivery off and on.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.UUID;

public class JPushInterface {
    private static final String PREFS = "jpush_standin";
    private static boolean debug;

    public static void setDebugMode(boolean enable) {
        debug = enable;
    }

    public static void init(Context context) {
        SharedPreferences sp = prefs(context);
        if (sp.getString("regid", "").isEmpty()) {
            String id = UUID.randomUUID().toString().replace("-", "").substring(0, 18).toLowerCase(Locale.ROOT);
            sp.edit().putString("regid", id).apply();
        }
    }

    /** "" until init has registered this install. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString("regid", "");
    }

    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean("stopped", true).apply();
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean("stopped", false).apply();
    }

    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean("stopped", false);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
