/*
 * Groups device queries and actions behind one object: build and version checks, runtime
 * permission checks, hardware identifiers, calling and dialing, vibration, clipboard, raw-resource
 * playback and network state. System services are fetched lazily from the first Context passed in
 * and kept in fields, so later calls reuse that instance whatever context they pass. Most
 * operations run their body through runSafely. The identifier getters check the API level, and
 * most also check READ_PHONE_STATE through checkSelfPermission, before touching TelephonyManager.
 * The single MediaPlayer and the cached services are mutable state shared by every caller of this
 * instance.
 */
package com.ixvoro.android.kit.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.annotation.RawRes;
import androidx.core.content.PermissionChecker;

import java.util.concurrent.Callable;

@SuppressWarnings("MissingPermission")
public class PhoneKit extends BestKit {

    // 电话管理
    private TelephonyManager telephonyManager;
    // 剪切板
    private ClipboardManager clipboardManager;

    // 播放音频
    private MediaPlayer player;
    // 振动器
    private Vibrator vibrator;

    // 网络
    private ConnectivityManager connectivityManager;

    /**
     * Package-private, so instances are created only from within this package.
     */
    PhoneKit() {
        super();
    }

    /**
     * Returns the version.
     */
    public String getVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns the model.
     */
    public String getModel() {
        return Build.MODEL;
    }

    /**
     * Returns the sdk.
     */
    public int getSdk() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Returns whether API >= 21
     */
    public boolean isAndroidL() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Returns whether API >= 23
     */
    public boolean isAndroidM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Returns whether API >= 24
     */
    public boolean isAndroidN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Returns whether API >= 26
     */
    public boolean isAndroidO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Returns whether API >= 29
     */
    public boolean isAndroidQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Checks whether you have been granted the permissions .
     */
    public boolean checkSelfPermission(Context context, String... permissions) {
        // Below API 23 permissions are granted at install time, so the loop is skipped and true
        // comes back without any query. On 23 and above a single denied permission gives false,
        // and an empty varargs list gives true.
        if (isAndroidM()) {
            for (String permission : permissions) {
                if (PermissionChecker.checkSelfPermission(requireContext(context), permission)
                        != PermissionChecker.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 返回 {@link TelephonyManager}
     */
    public TelephonyManager getTelephonyManager(Context context) {
        // Cached on first use; once the field is set, the context passed on later calls is
        // ignored.
        if (isNull(telephonyManager)) {
            telephonyManager = (TelephonyManager) requireContext(context).getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager;
    }

    /**
     * Returns the imei.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public String getImei(final Context context) {
        return runSafely(new Callable<String>() {
            @Override
            public String call() {

                // From API 29 the method returns null before any permission check. Together with
                // the O check below, a value is read only on API 26 to 28 with READ_PHONE_STATE
                // granted.
                if (isAndroidQ()) {
                    return null;
                }

                //noinspection ConstantConditions
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                    return getTelephonyManager(context).getImei();
                }
                return null;
            }
        });
    }

    /**
     * Returns the meid.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public String getMeid(final Context context) {
        return runSafely(new Callable<String>() {
            @Override
            public String call() {

                // Same gating as getImei: only API 26 to 28 with READ_PHONE_STATE reach getMeid.
                if (isAndroidQ()) {
                    return null;
                }

                //noinspection ConstantConditions
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                    return getTelephonyManager(context).getMeid();
                }
                return null;
            }
        });
    }

    /**
     * Returns the IMSI.
     */
    @SuppressLint("MissingPermission")
    public String getIMSI(final Context context) {
        return runSafely(new Callable<String>() {
            @Override
            public String call() {

                if (isAndroidQ()) {
                    return null;
                }

                // Unlike getImei there is no lower API bound here. Below 23 checkSelfPermission
                // returns true, so the subscriber id is read on any level under 29.
                if (checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                    return getTelephonyManager(context).getSubscriberId();
                }
                return null;
            }
        });
    }

    /**
     * Returns the device id.
     */
    @SuppressLint("MissingPermission")
    public String getDeviceId(final Context context) {
        return runSafely(new Callable<String>() {
            @Override
            public String call() {

                if (isAndroidQ()) {
                    return null;
                }

                // Same gating as getIMSI: any level under 29, with READ_PHONE_STATE checked only
                // from 23.
                if (checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                    return getTelephonyManager(context).getDeviceId();
                }
                return null;
            }
        });
    }

    /**
     * Returns the android id.
     */
    public String getAndroidId(final Context context) {
        return runSafely(new Callable<String>() {
            @Override
            public String call() {
                String id = Settings.Secure.getString(requireContext(context).getContentResolver(), Settings.Secure.ANDROID_ID);
                // A null or empty id falls back to "unknown", and the same string is also given to
                // runSafely as its second argument.
                return isEmpty(id) ? "unknown" : id;
            }
        }, "unknown");
    }

    /**
     * Returns the serial of android.
     */
    @SuppressLint("MissingPermission")
    public String getSerial(final Context context) {

        final String serial = runSafely(new Callable<String>() {
            @Override
            public String call() {

                if (PhoneKit.this.isAndroidQ()) {
                    return null;
                }

                // Below API 26 the static Build.SERIAL field is read with no permission check. On
                // 26 to 28, Build.getSerial() is called only when READ_PHONE_STATE is granted.
                if (!isAndroidO()) {
                    return Build.SERIAL;
                }
                //noinspection ConstantConditions
                if (checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                    return Build.getSerial();
                }
                return null;
            }
        });// end run

        // Null from the Q branch or the denied-permission branch becomes "unknown" here, so the
        // caller gets a non-empty string.
        return isEmpty(serial) ? "unknown" : serial;
    }

    /**
     * Returns the phone type.
     */
    @SuppressLint("MissingPermission")
    public int getPhoneType(final Context context) {
        return runSafely(new Callable<Integer>() {
            @Override
            public Integer call() {
                // Without READ_PHONE_STATE the result is PHONE_TYPE_NONE, the same value passed to
                // runSafely as its second argument.
                if (checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                    return getTelephonyManager(context).getPhoneType();
                }
                return TelephonyManager.PHONE_TYPE_NONE;
            }
        }, TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Returns whether the sim card is ready.
     */
    @SuppressLint("MissingPermission")
    public boolean hasSIM(final Context context) {
        // The boxed comparison comes from Boolean.valueOf, which returns the shared Boolean.TRUE
        // instance, so the identity test against Boolean.TRUE works. A null result from runSafely
        // counts as false.
        return runSafely(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return getTelephonyManager(context).getSimState()
                        == TelephonyManager.SIM_STATE_READY;
            }
        }) == Boolean.TRUE;
    }

    /**
     * Call the number.
     */
    @SuppressLint("MissingPermission")
    public void call(final Context context, String phone) {

        // toNonNull turns null, empty or the text "null" into "", so a null phone yields the URI
        // "tel:".
        final String tel = "tel:" + string().toNonNull(phone);

        // ACTION_CALL places the call directly and needs CALL_PHONE. Without it, the already
        // prefixed tel URI goes to dial, which only opens the dialer.
        if (checkSelfPermission(context, Manifest.permission.CALL_PHONE)) {
            runSafely(new Callable<Object>() {
                @Override
                public Object call() {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(tel));
                    // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a
                    // non-Activity context such as the application context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    requireContext(context).startActivity(intent);
                    return null;
                }
            });
        } else {
            dial(context, tel);
        }
    }

    /**
     * Dial the number.
     */
    @SuppressLint("MissingPermission")
    public void dial(final Context context, final String phone) {
        runSafely(new Callable<Object>() {
            @Override
            public Object call() {
                // phone is parsed as a complete URI, not a bare number, so callers must pass
                // something like "tel:123", as call does.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(phone));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                requireContext(context).startActivity(intent);
                return null;
            }
        });
    }

    /**
     * 振动
     */
    public void vibrate(final Context context, final long milliseconds) {
        runSafely(new Callable<Boolean>() {
            @Override
            public Boolean call() {

                // The Vibrator is fetched once and cached. getSystemService may return null, which
                // is checked before vibrating.
                if (isNull(vibrator)) {
                    vibrator = (Vibrator) requireContext(context).getSystemService(Context.VIBRATOR_SERVICE);
                }

                if (isNotNull(vibrator)) {
                    vibrator.vibrate(milliseconds);
                }

                return null;
            }
        });
    }

    /**
     * 返回 {@link ClipboardManager}
     */
    public ClipboardManager getClipboardManager(Context context) {
        // Cached the same way as the TelephonyManager: the first context wins.
        if (isNull(clipboardManager)) {
            clipboardManager = (ClipboardManager) requireContext(context).getSystemService(Context.CLIPBOARD_SERVICE);
        }
        return clipboardManager;
    }

    /**
     * 将文本复制到剪切板
     */
    public boolean copyText(final Context context, final CharSequence text) {

        Object res = runSafely(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The clip carries the text as plain text under an empty label; res is TRUE only
                // when this line completes and the callable returns.
                getClipboardManager(context).setPrimaryClip(ClipData.newPlainText("", text));
                return Boolean.TRUE;
            }
        });

        return res == Boolean.TRUE;
    }

    /**
     * 播放本地资源
     */
    public void play(final Context context, final @RawRes int resid) {

        // 释放之前的播放器
        runSafely(new Callable<Object>() {
            @Override
            public Object call() {

                // Stops and releases any previous player, so two resources never play over each
                // other from this instance.
                if (isNotNull(player)) {
                    player.stop();
                    player.release();
                }

                return null;
            }
        });

        // Cleared outside the first runSafely block, so a failure during stop or release still
        // drops the old reference. Without this, the next call would stop and release that
        // instance again.
        player = null;

        // 重新初始化音乐
        runSafely(new Callable<Object>() {
            @Override
            public Object call() {
                // MediaPlayer.create returns an already prepared player, so start can follow at
                // once. The player stays in the field until the next play call releases it.
                player = MediaPlayer.create(requireContext(context), resid);
                player.start();
                return null;
            }
        });
    }

    /**
     * 返回 {@link ConnectivityManager}
     */
    public ConnectivityManager getConnectivityManager(Context context) {
        // Cached like the other managers; the first context passed decides the instance.
        if (isNull(connectivityManager)) {
            connectivityManager = (ConnectivityManager) requireContext(context).getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

    /**
     * 判断网络是否可用
     */
    public boolean isNetConnected(final Context context) {

        Object res = runSafely(new Callable<Boolean>() {
            @Override
            public Boolean call() {

                // getActiveNetworkInfo returns null when there is no default network, which counts
                // as not connected.
                NetworkInfo info = getConnectivityManager(context).getActiveNetworkInfo();

                return info != null && info.isConnected();
            }
        });

        return res == Boolean.TRUE;
    }

    /**
     * 返回 Wifi 是否可用
     */
    public boolean isWifi(final Context context) {

        Object res = runSafely(new Callable<Boolean>() {
            @Override
            public Boolean call() {

                NetworkInfo info = getConnectivityManager(context).getActiveNetworkInfo();
                // Only the active network counts: a Wi-Fi link that is connected but is not the
                // default network gives false.
                return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
            }
        });

        return res == Boolean.TRUE;
    }

    /**
     * 返回 移动网络是否可用
     */
    @SuppressWarnings("unused")
    public boolean isMobile(final Context context) {

        Object res = runSafely(new Callable<Boolean>() {
            @Override
            public Boolean call() {

                NetworkInfo info = getConnectivityManager(context).getActiveNetworkInfo();
                // Mirrors isWifi with TYPE_MOBILE, so only a connected default mobile network
                // gives true.
                return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
            }
        });

        return res == Boolean.TRUE;
    }

    @SuppressLint("HardwareIds")
    public String getWifiMac(final Context context) {

        return runSafely(new Callable<String>() {
            @Override
            public String call() {

                // Looked up through the application context on every call rather than cached, so
                // the manager is not tied to the caller's Activity.
                WifiManager info = (WifiManager) requireContext(context).getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (info == null) { return null; }

                //noinspection ConstantConditions
                if (checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
                    WifiInfo wi = info.getConnectionInfo();
                    return wi.getMacAddress();
                }

                return null;
            }
        }, "unknown");
    }

    /**
     * 获取剪切板当前的数据
     */
    public CharSequence getClipboardText(final Context context) {
        return runSafely(new Callable<CharSequence>() {
            @Override
            public CharSequence call() {

                ClipboardManager manager = getClipboardManager(context);

                if (manager == null) { return null; }

                ClipData clipData = manager.getPrimaryClip();

                // Only the first item is read. ClipData.Item.getText is null for items carrying
                // only a URI or an intent, so null can come back even when a clip is present.
                if (clipData != null && clipData.getItemCount() != 0) {
                    return clipData.getItemAt(0).getText();
                }

                return null;
            }
        });
    }
}
