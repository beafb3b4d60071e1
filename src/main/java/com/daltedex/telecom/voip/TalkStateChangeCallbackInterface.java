package com.daltedex.telecom.voip;

/**
 * Told when the floor (talk) state of a micro call changes.
 */
public interface TalkStateChangeCallbackInterface {
    void onTalkStateChanged(MicroCallInterface call, MicroCallTalkState from, MicroCallTalkState to,
                            TalkResponseState response);
}
