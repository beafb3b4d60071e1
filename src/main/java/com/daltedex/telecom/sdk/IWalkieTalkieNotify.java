package com.daltedex.telecom.sdk;

public interface IWalkieTalkieNotify {

    void onSuccessfullyInitialized();

    void onIncomingCall(int state, int cid, String number, boolean isVideo, String customeAttrib);

    void onIncomingCallInfo(String info);

    void onCallStatusChanged(int reason, int state, int cid, String info);

}
