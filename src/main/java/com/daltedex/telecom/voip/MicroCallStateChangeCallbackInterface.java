package com.daltedex.telecom.voip;

/**
 * Told when a micro call changes state.
 */
public interface MicroCallStateChangeCallbackInterface {
    void onMicroCallStateChanged(MicroCallInterface call, MicroCallState from, MicroCallState to,
                                 MicroCallDisconnectedState reason);
}
