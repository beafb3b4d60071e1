/*
 * Keeps one process-wide instance that records the application context and a snapshot of app and
 * device details. initializeApp must run before any getter: it reads or creates a random
 * installation id in a private preferences file and builds Options from it. Until that succeeds
 * the getters throw IllegalStateException, and a failed setup clears the flag so a later call can
 * retry.
 */
package com.ixvoro.android.zview;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ZViewApp {

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and class loading makes that
     * construction happen once even across threads.
     */
    private static final class InstanceHolder {
        private static final ZViewApp INSTANCE = new ZViewApp();
    }

    public static final String PREF_KEY_INSTALLATION_ID = "zview.installation.id";

    /**
     * Flipped by compareAndSet so that only one caller runs the setup, and set back to false if
     * the setup throws.
     */
    private final AtomicBoolean initialized = new AtomicBoolean();

    private Context appContext;

    private Options options;

    private void checkInitialized() {
        if (!initialized.get()) {
            throw new IllegalStateException("ZViewApp is not initialized.");
        }
    }

    public static ZViewApp getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static boolean initializeApp(final Context context) {
        final Context appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();

        final ZViewApp instance = ZViewApp.getInstance();

        // Only the caller that wins the flip fills the fields; a later or concurrent caller
        // returns true at once without waiting for that setup to finish.
        if (instance.initialized.compareAndSet(false, true)) {
            try {
                instance.appContext = appContext;
                final SharedPreferences preferences = appContext.getSharedPreferences("com.ixvoro.android.zview", Context.MODE_PRIVATE);
                String installationId = preferences.getString(PREF_KEY_INSTALLATION_ID, null);
                // A stored id that is blank or only whitespace counts as missing and is replaced.
                if (installationId == null || installationId.trim().isEmpty()) {
                    // 该键值会被保存在本地磁盘，
                    // 如果应用程序被卸载，则键值会进行清除
                    installationId = UUID.randomUUID().toString().toLowerCase();
                    // apply writes to disk in the background, while the new id is used in memory
                    // straight away.
                    preferences.edit().putString(PREF_KEY_INSTALLATION_ID, installationId).apply();
                }
                instance.options = new Options(appContext, installationId);

                return true;
            } catch (Exception e) {
                // Makes a later initializeApp call run the setup again; this call returns false.
                instance.initialized.set(false);
            }

            return false;
        }

        return true;
    }

    public Context getApplicationContext() {
        this.checkInitialized();
        return this.appContext;
    }

    public Options getOptions() {
        this.checkInitialized();
        return this.options;
    }

    public SharedPreferences getPreferences() {
        this.checkInitialized();
        // Opens the same preferences file that holds the installation id.
        return this.appContext.getSharedPreferences("com.ixvoro.android.zview", Context.MODE_PRIVATE);
    }

    /**
     * 应用程序设置选项
     */
    public static class Options {

        public final String zviewUid;

        public final String appPackage;

        public final String appVersion;

        public final String zviewVersionName;

        public final String systemVersion;

        public final String deviceBrand;

        public final String deviceName;

        public Options(final Context context, final String zviewUid) {
            this.zviewUid = zviewUid;
            this.zviewVersionName = "2.5.2";
            this.appPackage = context.getPackageName();
            this.systemVersion = Build.VERSION.SDK_INT + "";

            String appVersionName = "";
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if (packageInfo != null) {
                    appVersionName = packageInfo.versionName + "(" + packageInfo.versionCode + ")";
                }
            } catch (PackageManager.NameNotFoundException e) {
                // do nothing.
            }
            // Stays empty when the package lookup throws or returns null.
            this.appVersion = appVersionName;

            this.deviceBrand = TextUtils.isEmpty(Build.BRAND) ? "UNKNOWN" : Build.BRAND.toUpperCase();
            this.deviceName = buildDeviceName();
        }

        private static String buildDeviceName() {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // The startsWith check is case-sensitive: manufacturer "Google" with model "Google
            // Pixel" gives "Google Pixel", while "samsung" with "SM-G991B" gives "Samsung
            // SM-G991B".
            if (model.startsWith(manufacturer)) {
                return capitalizeWords(model);
            }
            return capitalizeWords(manufacturer) + " " + model;
        }

        private static String capitalizeWords(String input) {
            if (TextUtils.isEmpty(input)) {
                return input;
            }

            char[] chars = input.toCharArray();
            StringBuilder sb = new StringBuilder();

            boolean capitalizeNext = true;
            for (char ch : chars) {
                // Only the first letter at the start or after whitespace is uppercased, and other
                // characters keep their case. A digit does not clear the flag, so "9abc" becomes
                // "9Abc".
                if (capitalizeNext && Character.isLetter(ch)) {
                    sb.append(Character.toUpperCase((ch)));
                    capitalizeNext = false;
                    continue;
                } else if (Character.isWhitespace(ch)) {
                    capitalizeNext = true;
                }
                sb.append(ch);
            }

            return sb.toString();
        }
    }
}
