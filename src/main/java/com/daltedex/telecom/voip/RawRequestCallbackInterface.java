package com.daltedex.telecom.voip;

/**
 * Told of a raw request received inside a micro call.
 */
public interface RawRequestCallbackInterface {
    void onRawRequest(MicroCallInterface call, RawRequestType type, String content);
}
