/*
 * Keeps each request's parameters under its request id from sending until its result. A subclass
 * then reports the result together with what was sent, and the delegate only has to give back the
 * id and a code.
 */
package com.daltedex.telecom.voip.engine.groupcall.inforequest;

import android.util.SparseArray;

/**
 * Sends one kind of group information request and hands its result back with the parameters it
 * was sent with.
 */
public abstract class AbsInfoRequestSender {
    protected final IInfoRequestDelegate mDelegate;
    private final SparseArray<IInfoRequest.IInfoRequestParam> mPending = new SparseArray<>();

    protected AbsInfoRequestSender(IInfoRequestDelegate delegate) {
        mDelegate = delegate;
    }

    public void sendInfoRequest(int requestId, IInfoRequest.IInfoRequestParam param) {
        // The entry is stored before doSend because a delegate may report the result during doSend
        // itself, as GroupCore does, and the lookup needs the entry.
        mPending.put(requestId, param);
        doSend(requestId, param);
    }

    public void onInfoRequestResult(int requestId, int retCode) {
        // An unknown or already answered id gives no result. Sending again with the same id
        // overwrites the earlier parameters.
        IInfoRequest.IInfoRequestParam param = mPending.get(requestId);
        mPending.remove(requestId);
        if (param != null) {
            onResult(requestId, retCode, param);
        }
    }

    protected abstract void doSend(int requestId, IInfoRequest.IInfoRequestParam param);

    protected abstract void onResult(int requestId, int retCode, IInfoRequest.IInfoRequestParam param);
}
