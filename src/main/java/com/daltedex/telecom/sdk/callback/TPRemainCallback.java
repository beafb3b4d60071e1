/*
 * Callback for a balance query: a time value on success, or failure.
 */
package com.daltedex.telecom.sdk.callback;

/**
 * 余额查询回掉
 */
public interface TPRemainCallback {

    void OnRemainSuccess(long time);


    void OnRemainFail();

}
