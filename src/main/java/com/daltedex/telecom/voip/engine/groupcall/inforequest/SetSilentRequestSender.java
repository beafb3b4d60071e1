/*
 * Sends silence requests through the delegate and reports each result with the silence flag that
 * request carried.
 */
package com.daltedex.telecom.voip.engine.groupcall.inforequest;

/**
 * Sends "set silent" requests.
 */
public class SetSilentRequestSender extends AbsInfoRequestSender {
    public SetSilentRequestSender(IInfoRequestDelegate delegate) {
        super(delegate);
    }

    @Override
    protected void doSend(int requestId, IInfoRequest.IInfoRequestParam param) {
        mDelegate.sendMessageSetSilent(requestId, ((IInfoRequest.SetSilentParam) param).isSilent);
    }

    @Override
    protected void onResult(int requestId, int retCode, IInfoRequest.IInfoRequestParam param) {
        // The request id is dropped here because onSetSilentResult takes none.
        mDelegate.onSetSilentResult(retCode, ((IInfoRequest.SetSilentParam) param).isSilent);
    }
}
