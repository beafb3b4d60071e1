/*
 * Gives the same typed access as PrefEssentialUtil to the string store behind PreferenceSqlUtil,
 * and adds a float setter and a containsKey check. Each getter returns its default only when
 * findById finds no record or the value is null; otherwise it parses the text, and parse errors
 * reach the caller. All setters store String.valueOf text through the String setKey.
 */
package com.daltedex.telecom.utils;

import android.annotation.SuppressLint;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.db.model.PreferenceMetaInfo;
import com.daltedex.telecom.db.sqlutils.PreferenceSqlUtil;

@SuppressLint("CommitPrefEdits")
public class PrefUtil {
  private static final String TAG = "PrefUtil";

  public static final String CONTROL_ENABLE = "YES";

  public static final String CONTROL_DISABLE = "NO";

  public static String ControlPrefix = "control_";

  public static int getKeyInt(String key, int defaultVal) {
    PreferenceMetaInfo info;
    info = PreferenceSqlUtil.getInstance().findById(key);
    if (info != null && info.getValue() != null) {
      // Throws NumberFormatException on non-integer text, for example "1.5" written by the float
      // setter.
      return Integer.valueOf(info.getValue());
    } else {
      return defaultVal;
    }
  }

  /**
   * def is a resource id, resolved on every call even when the key is stored.
   */
  public static int getKeyIntRes(String key, int def) {
    return getKeyInt(key, WalkieTalkie.getContext().getResources().getInteger(def));
  }

  public static boolean getKeyBoolean(String key, boolean defaultVal) {
    PreferenceMetaInfo info;
    info = PreferenceSqlUtil.getInstance().findById(key);
    if (info != null && info.getValue() != null) {
      // Only "true", in any case, gives true; any other stored text gives false, not the default.
      return Boolean.valueOf(info.getValue());
    } else {
      return defaultVal;
    }
  }

  public static boolean getKeyBooleanRes(String key, int def) {
    return getKeyBoolean(key, WalkieTalkie.getContext().getResources().getBoolean(def));
  }

  public static String getKeyString(String key, String defaultVal) {
    PreferenceMetaInfo info;
    info = PreferenceSqlUtil.getInstance().findById(key);
    if (info != null && info.getValue() != null) {
      return info.getValue();
    } else {
      return defaultVal;
    }
  }

  public static String getKeyStringRes(String key, int def) {
    return getKeyString(key, WalkieTalkie.getContext().getResources().getString(def));
  }

  public static long getKeyLong(String key, long defaultVal) {
    PreferenceMetaInfo info;
    info = PreferenceSqlUtil.getInstance().findById(key);
    if (info != null && info.getValue() != null) {
      // Long.parseLong also rejects decimal text such as "2.0".
      return Long.parseLong(info.getValue());
    } else {
      return defaultVal;
    }
  }

  public static float getKeyFloat(String key, float defaultVal) {
    PreferenceMetaInfo info;
    info = PreferenceSqlUtil.getInstance().findById(key);
    if (info != null && info.getValue() != null) {
      // Accepts integer text too, so a value saved as the int 3 reads back as 3.0f.
      return Float.valueOf(info.getValue());
    } else {
      return defaultVal;
    }
  }

  public static void setKey(String key, String value) {
    PreferenceMetaInfo info = new PreferenceMetaInfo();
    info.setKey(key);
    info.setValue(value);
    PreferenceSqlUtil.getInstance().saveOrUpdate(info);
  }

  public static void setKey(String key, int value) {
    setKey(key, String.valueOf(value));
  }

  public static void setKey(String key, boolean value) {
    setKey(key, String.valueOf(value));
  }

  /**
   * Stored as float text, so 0.5f becomes "0.5", which the int and long getters cannot parse.
   */
  public static void setKey(String key, float value) {
    setKey(key, String.valueOf(value));
  }

  public static void setKey(String key, long value) {
    setKey(key, String.valueOf(value));
  }

  public static void deleteKey(String key) {
    PreferenceSqlUtil.getInstance().deleteById(key);
  }

  public static boolean containsKey(String key) {
    // True whenever a record exists, even if its value is null and the getters would still return
    // their defaults.
    PreferenceMetaInfo info = PreferenceSqlUtil.getInstance().findById(key);
    if (info != null)
      return true;
    else
      return false;
  }
}
