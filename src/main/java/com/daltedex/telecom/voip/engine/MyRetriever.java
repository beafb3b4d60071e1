package com.daltedex.telecom.voip.engine;

import android.content.Context;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.voip.util.NetworkUtils;

import org.pjsip.pjsua2.SystemStatusRetriever;

/**
 * Answers the SIP library's questions about the system from the SDK's context.
 */
public class MyRetriever extends SystemStatusRetriever {
    @Override
    public int getNetworkType() {
        Context ctx = WalkieTalkie.getContext();
        return ctx == null ? 0 : NetworkUtils.getNetworkPlatType(ctx);
    }
}
