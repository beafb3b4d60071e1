package com.daltedex.telecom.voip.engine;

/**
 * A call the Kernel keeps track of.
 */
public interface IKernelCall {
    String getPeerId();

    int getCallType();

    void onNotifyConnected();

    void onNotifyDisconnected();

    boolean hasCallWrapper();

    void replaceCallWrapper(CallWrapper wrapper);
}
