/*
 * Answers questions about installed packages and the foreground app through the platform
 * PackageManager and ActivityManager, all using the context from WalkieTalkie.getContext().
 * Install checks call getPackageInfo and treat any lookup failure as absent, and one fixed
 * package's answer is cached in a tri-state static until setOnlinePackageInstalled changes it.
 * Foreground detection splits at API level 20: from 20 on it scans running processes and yields
 * the chosen process's first package name, and below 20 it reads the top running task's activity.
 * isAtLauncherHome compares that answer against HOME activities that are resolved once and kept in
 * two static caches.
 */
package com.daltedex.telecom.utils;

import android.Manifest.permission;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.tools.debug.TLog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class PackageUtil {

    private static final String TAG = "PackageUtil";

    public static final String BAIDU_SHOUSHOU = "cn.opda.a.phonoalbumshoushou";

    public static final String TENCENT_QQPIMSECURE = "com.tencent.qqpimsecure";

    public static final String QIHOO_360_SAFE = "com.qihoo360.mobilesafe";

    public static final String QIHOO_360_SAFE_MTK6573 = "com.qihoo360.mobilesafe_mtk6573";

    public static final String COOLPAD_SECCENTER = "com.yulong.android.seccenter";

    public static final String COOLPAD_PHONE_MANAGER = "com.yulong.android.seccenter";

    public static final String SAMSUNG_SECCENTER = "com.samsung.memorymanager";

    public static final String SAMSUNG_SECCENTER2 = "com.samsung.android.sm";

    public static final String HUAWEI_PHONE_MANAGER = "com.huawei.systemmanager";

    public static final String LETV_SUPERMANAGER = "com.letv.android.supermanager";

    public static final String GIONEE_SOFTMANAGER = "com.gionee.softmanager";

    public static final String ZTE_HEARTMANAGER = "com.zte.heartyservice";

    public static final String LEB_SECURITY = "com.lbe.security";

    public static final String MEIZU_PHONE_MANAGER = "com.meizu.safe";

    public static final String VIVO_PHONE_MANAGER = "com.iqoo.secure";

    public static final String SMARTISANOS_CENTER = "com.smartisanos.securitycenter";

    public static final String NUBIA_CENTER_1 = "cn.nubia.security";
    public static final String NUBIA_CENTER_2 = "cn.nubia.security2";

    /**
     * Held as an array so isPackageInstalled(String[]) can report true if either name is
     * installed.
     */
    public static final String[] OPPO_PERMISSION_SETTING_PACKAGE_NAMES = new String[]{
            "com.oppo.safe",
            "com.color.safecenter"
    };

    public static final String BLOVE_STORM = "com.blovestorm";

    public static final String CHINAMOBLIE_CONTACTS = "com.chinamobile.contacts.im";

    public static final String SAFETYCONTACTS_360 = "com.qihoo360.contacts";

    /**
     * Tri-state values for sOnlinePackageExistCheck: 0 means not yet checked, and only 1 makes
     * isOnlinePackageInstalled return true.
     */
    private static final int PACKAGE_EXIST_UNKNOWN = 0;

    public static final int PACKAGE_EXIST = 1;

    public static final int PACKAGE_NO_EXIST = -1;

    public static final String LIEBAO = "com.cleanmaster.mguard_cn";

    public static final String YX = "com.yx";

    public static final String WEIHUA = "com.weihua.superphone";

    public static final String SOUGOU_SLEDOG = "com.sg.sledog";

    /**
     * Starts unknown so the first isOnlinePackageInstalled call does the lookup; later calls reuse
     * the stored result.
     */
    private static int sOnlinePackageExistCheck = PACKAGE_EXIST_UNKNOWN;

    /**
     * Class names of every activity that answers MAIN/HOME, filled once by isAtLauncherHome and
     * compared below API 20.
     */
    private static HashSet<String> sLauncher;

    /**
     * Maps a package name to the first HOME activity found in it; only the keys are read, for the
     * API 20 and up comparison.
     */
    private static HashMap<String, String> sLauncherPackage;

    public static final String YYMEET = "com.yy.yymeet";

    public static final String AILIAOICAL = "com.ailiaoicall";

    public static final String YIXIN = "im.yixin";

    public static final String YULORE_YELLOWPAGE = "com.yulore.yellowpage";

    public static final String TENCENT_QQPHONEBOOK = "com.tencent.qqphonebook";

    public static final String DINGDING = "com.alibaba.android.rimet";

    public static final String MIUI_V6_PERMISSION_PACKAGE_NAME = "com.miui.securitycenter";

    public static final String MIUI_V6_AUTO_START_PERMISSION_ACTIVITY_NAME =
            "com.miui.permcenter.autostart.AutoStartManagementActivity";

    public static final String MIUI_V6_APP_PERMISSION_ACTIVITY_NAME =
            "com.miui.permcenter.permissions.AppPermissionsEditorActivity";

    /**
     * Queries PackageManager only while the state is 0. Any other stored value is reused, so a
     * value set through setOnlinePackageInstalled that is neither 1 nor -1 also reads as not
     * installed.
     */
    public static boolean isOnlinePackageInstalled() {
        if (sOnlinePackageExistCheck == PACKAGE_EXIST_UNKNOWN) {
            sOnlinePackageExistCheck = isPackageInstalled("com.daltedex.voipsdk") ? PACKAGE_EXIST : PACKAGE_NO_EXIST;
        }
        return sOnlinePackageExistCheck == PACKAGE_EXIST;
    }

    /**
     * Passing PACKAGE_EXIST_UNKNOWN (0) makes the next isOnlinePackageInstalled call query again;
     * other values are used as given, with no check.
     */
    public static void setOnlinePackageInstalled(int packageState) {
        sOnlinePackageExistCheck = packageState;
    }

    /**
     * A package counts as installed when getPackageInfo returns without throwing;
     * NameNotFoundException and any RuntimeException both give false.
     */
    public static boolean isPackageInstalled(String pkgName) {
        try {
            PackageManager pm = WalkieTalkie.getContext().getPackageManager();
            pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
        } catch (NameNotFoundException | RuntimeException e) {
            return false;
        }
        return true;
    }


    /**
     * Stops at the first installed name and returns true; a null or empty array gives false.
     */
    public static boolean isPackageInstalled(String[] packageNames) {
        if (packageNames == null || packageNames.length == 0) {
            return false;
        }
        for (String pkgName : packageNames) {
            boolean result = isPackageInstalled(pkgName);
            if (result) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 when the package is absent or the lookup throws, so that case looks the same as a
     * real versionCode of 0.
     */
    public static int packageVersionCode(String pkgName) {
        try {
            PackageInfo info = WalkieTalkie.getContext().
                    getPackageManager().getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            return info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * True for any versionCode other than 1. At versionCode 1 the activity count decides: 61
     * activities gives true and 60 gives false. A missing package or a null activities array
     * throws inside the try and yields false.
     */
    public static boolean isHuaweiNewManager(String pkgName) {
        try {
            PackageInfo info = WalkieTalkie.getContext().
                    getPackageManager().getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            int vercode = info.versionCode;
            if (vercode != 1) {
                return true;
            }
            ActivityInfo[] activities = info.activities;
            int len = activities.length;
            return len <= 60 ? false : true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Drops only the plain space character: " a b\tc" becomes "ab\tc", so tabs and other
     * whitespace stay. A null argument throws NullPointerException.
     */
    public static String getWithoutSpaceString(String rawString) {
        StringBuffer sb = new StringBuffer();
        char[] arr = rawString.toCharArray();
        for (int i = 0; i < rawString.length(); i++) {
            if (arr[i] != ' ') {
                sb.append(arr[i]);
            }
        }
        return sb.toString();
    }

    public static boolean isAtLauncherHome() {
        TLog.d(TAG, "isAtLauncherHome");
        // Builds both caches the first time either one is null. The query runs once per process,
        // so HOME apps installed afterward are never added.
        if (sLauncher == null || sLauncherPackage == null) {
            sLauncher = new HashSet<>();
            sLauncherPackage = new HashMap<>();
            PackageManager pm = WalkieTalkie.getContext().getPackageManager();
            Intent launcherIntent = new Intent();
            launcherIntent.setAction("android.intent.action.MAIN");
            launcherIntent.addCategory("android.intent.category.HOME");
            // MATCH_DEFAULT_ONLY keeps only activities that also declare the DEFAULT category.
            List<ResolveInfo> list = pm.queryIntentActivities(launcherIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            Iterator<ResolveInfo> it = list.iterator();
            while (it.hasNext()) {
                ResolveInfo info = it.next();
                String activityName = info.activityInfo.name;
                TLog.d(TAG, "activityName = " + activityName);
                sLauncher.add(activityName);
                // When a package offers several HOME activities, the first one seen is kept.
                if (!sLauncherPackage.containsKey(info.activityInfo.packageName)) {
                    sLauncherPackage.put(info.activityInfo.packageName, activityName);
                }

            }

        }

        // A locked screen never counts as being at the launcher home
        KeyguardManager mKeyguardManager = (KeyguardManager) WalkieTalkie.getContext()
                .getSystemService(Context.KEYGUARD_SERVICE);
        boolean flag = mKeyguardManager.inKeyguardRestrictedInputMode();
        // This is a package name on API 20+ and an activity class name below it, which is why the
        // two branches below test different caches.
        String activityName = getTopActivityOrPackageName();
        if (TLog.DBG) {
            TLog.d(TAG, "abroadGuide, topActivity: " + activityName
                    + ", flag:" + flag + ", sLauncher: " + sLauncher
                    + ", sLauncherPackage:" + sLauncherPackage);
        }
        // KITKAT_WATCH is API level 20, the same split that getTopActivityOrPackageName uses.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            if (sLauncher.contains(activityName) && !flag) {
                TLog.d(TAG, "launcher, version = %d ", Build.VERSION.SDK_INT);
                return true;
            }
        } else {
            if (sLauncherPackage.containsKey(activityName) && !flag) {
                TLog.d(TAG, "launcher packages, version = %d ", Build.VERSION.SDK_INT);
                return true;
            }
        }

        return false;
    }


    /**
     * From API 20 the top package name must start with one prefix, and below 20 the top activity
     * class name must start with another. An empty result never matches.
     */
    public static boolean isAndesAtTop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            String topPackageName = getTopPackagesInLollipop();
            if (!TextUtils.isEmpty(topPackageName) && topPackageName.startsWith("com.daltedex.voipsdk"))
                return true;
        } else {
            String topActivityName = getTopActivityPreLollipop();
            if (!TextUtils.isEmpty(topActivityName)
                    && topActivityName.startsWith("com.daltedex.andes_sdk")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The kind of result depends on API level: a package name from 20 on, or a fully qualified
     * activity class name below it. Both paths return "" when nothing is found.
     */
    public static String getTopActivityOrPackageName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return getTopPackagesInLollipop();
        } else {
            return getTopActivityPreLollipop();
        }
    }

    /**
     * Matches getTopActivityOrPackageName from API 20 on, but below 20 it returns the top task's
     * package name instead of its activity class.
     */
    public static String getPackageName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return getTopPackagesInLollipop();
        } else {
            return getPackageNamePreLollipop();
        }
    }

    /**
     * Reports this app's own versionCode. A lookup that throws returns -1, unlike
     * packageVersionCode, which returns 0.
     */
    public static int getVersionCode() {
        try {
            PackageManager manager = WalkieTalkie.getContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(WalkieTalkie.getContext().getPackageName(), 0);

            int versionCode = info.versionCode;
            TLog.i(TAG, "getAppVersion: " + versionCode);

            return versionCode;

        } catch (Exception e) {
            TLog.i(TAG, "getAppVersion error:");
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Does nothing when the package is missing or has no launch intent, and the caller gets no
     * signal that nothing started.
     */
    public static void launchApp(String packageName) {
        PackageManager pm = WalkieTalkie.getContext().getPackageManager();
        Intent app_intent = pm.getLaunchIntentForPackage(packageName);

        if (app_intent != null) {
            WalkieTalkie.getContext().startActivity(app_intent);
        }
    }

    /**
     * For API 20 and up
     */
    private static String getTopPackagesInLollipop() {
        // processState is read by reflection. If this lookup fails, the field stays null, the
        // later getInt throws and is caught, no process is selected, and the method returns "".
        Field processStateField = null;
        try {
            processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
        } catch (Exception e) {
            e.printStackTrace();
        }

        ActivityManager am = (ActivityManager) WalkieTalkie.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses can return null, which is handled below as finding no foreground
        // process.
        List<RunningAppProcessInfo> appList = am.getRunningAppProcesses();

        RunningAppProcessInfo currentInfo = null;
        if (appList != null) {
            for (RunningAppProcessInfo app : appList) {
                // A process is chosen only if its importance is FOREGROUND and its processState is
                // exactly 2; the first process that meets both tests wins.
                if (app.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    Integer state = null;
                    try {
                        state = processStateField.getInt(app);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (state != null && state == 2) {
                        currentInfo = app;
                        break;
                    }
                }
            }
        }
        // A matched process with an empty pkgList also yields ""; otherwise its first package is
        // returned.
        return currentInfo == null ? "" : (currentInfo.pkgList.length > 0 ? currentInfo.pkgList[0] : "");
    }

    /**
     * for preLollipop
     */
    private static String getTopActivityPreLollipop() {
        String name = "";

        ActivityManager systemService = (ActivityManager) WalkieTalkie.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks = null;
        try {
            // Only the single top task is requested. A SecurityException is logged and treated as
            // no task, so the method returns "".
            runningTasks = systemService.getRunningTasks(1);
        } catch (SecurityException e) {
            TLog.printStackTrace(e);
        }

        if (runningTasks != null && runningTasks.size() > 0) {
            ComponentName componentName = runningTasks.get(0).topActivity;
            // getClassName gives the fully qualified activity class, the same form stored in
            // sLauncher.
            name = componentName.getClassName();
        }

        return name;
    }

    /**
     * for preLollipop
     */
    private static String getPackageNamePreLollipop() {
        String name = "";

        ActivityManager systemService = (ActivityManager) WalkieTalkie.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks = null;
        try {
            runningTasks = systemService.getRunningTasks(1);
        } catch (SecurityException e) {
            TLog.printStackTrace(e);
        }

        if (runningTasks != null && runningTasks.size() > 0) {
            ComponentName componentName = runningTasks.get(0).topActivity;
            // Same lookup as getTopActivityPreLollipop, but it keeps the component's package
            // instead of its class.
            name = componentName.getPackageName();
        }

        return name;
    }

    /**
     * Uses the running-task lookup at every API level, so activityName must be a fully qualified
     * class name. A null argument gives false.
     */
    public static boolean isTopActivity(String activityName) {
        return getTopActivityPreLollipop().equals(activityName);
    }

    public static boolean isAudioRecordPermissionDeny() {
        // A null context yields false, meaning not denied, rather than throwing.
        return (WalkieTalkie.getContext() != null && WalkieTalkie.getContext().checkCallingOrSelfPermission(permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED);
    }

}
