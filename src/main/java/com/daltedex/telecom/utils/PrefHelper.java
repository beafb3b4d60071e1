/*
 * Keeps the host app's company settings in one private SharedPreferences file behind a lazily
 * created singleton. getInstance falls back to the SDK's own context when init has not run, and
 * throws when that context is unset too. saveData picks the typed put from the value's class: null
 * removes the key, and any class other than Integer, Long, Boolean or Float is stored through
 * toString. getData returns the stored object, so a read keeps the type that was written.
 */
package com.daltedex.telecom.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.daltedex.telecom.WalkieTalkie;

/**
 * The company settings the host app hands over in setCompanyInfo ("tp_channelcode", "tp_appkey",
 * "tp_appsecret", "tp_callbackurl"), kept in SharedPreferences. Values keep their type.
 */
public class PrefHelper {
    private static final String PREF_NAME = "daltedex_sdk_company";
    private static PrefHelper sInstance;
    private final SharedPreferences mPrefs;

    private PrefHelper(Context context) {
        mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        // The application context is preferred so the long-lived singleton does not keep an
        // Activity alive.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sInstance = new PrefHelper(app);
    }

    /** Before init, the SDK's own context (set by WalkieTalkie.initialize) is used. */
    public static synchronized PrefHelper getInstance() {
        if (sInstance == null) {
            Context ctx = WalkieTalkie.getContext();
            if (ctx == null) {
                throw new IllegalStateException("PrefHelper: call DalteDexVoipSDK.setCompanyInfo first");
            }
            init(ctx);
        }
        return sInstance;
    }

    public Object getData(String key, Object def) {
        // The default comes back only for an absent key; a stored value is returned whatever its
        // type.
        if (!mPrefs.contains(key)) {
            return def;
        }
        return mPrefs.getAll().get(key);
    }

    public void saveData(String key, Object value) {
        SharedPreferences.Editor e = mPrefs.edit();
        if (value == null) {
            e.remove(key);
        } else if (value instanceof Integer) {
            e.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            e.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            e.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            e.putFloat(key, (Float) value);
        } else {
            e.putString(key, value.toString());
        }
        e.apply();
    }
}
