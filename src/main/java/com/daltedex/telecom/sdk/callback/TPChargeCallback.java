/*
 * Callback that reports whether a recharge succeeded, with a failure message.
 */
package com.daltedex.telecom.sdk.callback;

/**
 * 充值回掉
 */
public interface TPChargeCallback {

    void OnChargeCallback(boolean success,String message);
}
