/*
 * Sends rename requests through the delegate and reports each result with the name that request
 * carried.
 */
package com.daltedex.telecom.voip.engine.groupcall.inforequest;

/**
 * Sends "set group name" requests.
 */
public class SetGroupNameRequestSender extends AbsInfoRequestSender {
    public SetGroupNameRequestSender(IInfoRequestDelegate delegate) {
        super(delegate);
    }

    @Override
    protected void doSend(int requestId, IInfoRequest.IInfoRequestParam param) {
        // The param must be a SetGroupNameParam, or the cast throws.
        mDelegate.sendMessageSetGroupName(requestId, ((IInfoRequest.SetGroupNameParam) param).groupName);
    }

    @Override
    protected void onResult(int requestId, int retCode, IInfoRequest.IInfoRequestParam param) {
        mDelegate.onSetGroupNameResult(requestId, retCode, ((IInfoRequest.SetGroupNameParam) param).groupName);
    }
}
