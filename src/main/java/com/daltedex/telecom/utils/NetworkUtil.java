package com.daltedex.telecom.utils;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.voip.util.NetworkUtils;

/**
 * Network state for the SDK's own context.
 */
public class NetworkUtil {
    public static boolean isNetworkAvailable() {
        return WalkieTalkie.getContext() != null && NetworkUtils.isNetworkAvailable(WalkieTalkie.getContext());
    }
}
