/*
 * Reads the device's current connection for call statistics. Most methods go through active(),
 * which gives the active NetworkInfo or null. A missing service, network or field becomes a
 * fallback value ("none", 0 or an empty string), never null. The MAC lookup walks the network
 * interfaces on its own and needs no Context.
 */
package com.daltedex.telecom.voip.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * Network facts for the call statistics and the engine.
 */
public class NetworkUtils {

    /**
     * Null when the connectivity service is missing or no network is active; every caller treats
     * null as offline.
     */
    private static NetworkInfo active(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context ctx) {
        NetworkInfo ni = active(ctx);
        return ni != null && ni.isConnected();
    }

    /** "wifi", "mobile", ... or "none". */
    public static String getNetName(Context ctx) {
        NetworkInfo ni = active(ctx);
        // Locale.ROOT keeps the lowercasing independent of the device language, so a type name of
        // "WIFI" always becomes "wifi".
        return ni == null || ni.getTypeName() == null ? "none" : ni.getTypeName().toLowerCase(Locale.ROOT);
    }

    /** -1 for Wi-Fi, else the telephony network type (0 when unknown or offline). */
    public static int getNetworkPlatType(Context ctx) {
        NetworkInfo ni = active(ctx);
        if (ni == null) {
            return 0;
        }
        // Wi-Fi is tested before the subtype and reported as -1, a value the non-negative
        // telephony network types never take.
        if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
            return -1;
        }
        return ni.getSubtype();
    }

    public static String getWifiBssid(Context ctx) {
        try {
            // The Wi-Fi service comes from the application context. A SecurityException, thrown
            // when the app lacks the needed permission, yields an empty string like a missing
            // BSSID.
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wm == null ? null : wm.getConnectionInfo();
            return wi == null || wi.getBSSID() == null ? "" : wi.getBSSID();
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getLocalMacAddressFromIp() {
        try {
            // Returns the first interface that has a non-loopback address and a readable hardware
            // address, as lowercase colon-separated hex. For example, bytes 0x0A, 0x1B, 0xFF give
            // "0a:1b:ff". Any failure, including a null interface enumeration, falls through to
            // the empty string.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (!a.isLoopbackAddress() && ni.getHardwareAddress() != null) {
                        StringBuilder sb = new StringBuilder();
                        for (byte b : ni.getHardwareAddress()) {
                            if (sb.length() > 0) {
                                sb.append(':');
                            }
                            sb.append(String.format("%02x", b));
                        }
                        return sb.toString();
                    }
                }
            }
        } catch (Exception e) {
            // no interfaces to read
        }
        return "";
    }

    /**
     * Prefers the active network's extra info, then the telephony operator name, then an empty
     * string.
     */
    public static String getExtraInfo(Context ctx) {
        NetworkInfo ni = active(ctx);
        if (ni != null && ni.getExtraInfo() != null) {
            return ni.getExtraInfo();
        }
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getNetworkOperatorName() == null ? "" : tm.getNetworkOperatorName();
    }
}
