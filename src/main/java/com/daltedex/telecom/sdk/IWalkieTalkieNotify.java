/*
 * Listener passed to initialize and registered through WalkieTalkieCallback.addNotifiee to receive
 * initialization, incoming-call and call-status events.
 */
package com.daltedex.telecom.sdk;

public interface IWalkieTalkieNotify {

    void onSuccessfullyInitialized();

    void onIncomingCall(int type, int cid, String number, boolean anonymous, String options);

    void onIncomingCallInfo(String info);

    void onCallStatusChanged(int cid, int from, int to, String info);

}
