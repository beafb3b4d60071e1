package com.daltedex.telecom.voip.engine;

import android.content.Context;

import org.pjsip.pjsua2.Account;

/**
 * A video call: a free call of type 3 (video itself is negotiated by the SIP library).
 */
public class VideoCall extends FreeCall {

    public VideoCall(Context context, Account account, Kernel kernel, String callee, String caller) {
        super(context, account, kernel, callee, caller, false);
    }

    public VideoCall(Context context, Account account, Kernel kernel, int callId) {
        super(context, account, kernel, callId);
    }

    @Override
    public int getCallType() {
        return 3;
    }
}
