/*
 * Sends add-member requests through the delegate and reports each result with the member ids that
 * request carried.
 */
package com.daltedex.telecom.voip.engine.groupcall.inforequest;

/**
 * Sends "add group member" requests.
 */
public class AddGroupMemberRequestSender extends AbsInfoRequestSender {
    public AddGroupMemberRequestSender(IInfoRequestDelegate delegate) {
        super(delegate);
    }

    @Override
    protected void doSend(int requestId, IInfoRequest.IInfoRequestParam param) {
        // The param must be an AddGroupMemberParam; any other type throws ClassCastException.
        mDelegate.sendMessageAddMember(requestId, ((IInfoRequest.AddGroupMemberParam) param).memberIds);
    }

    @Override
    protected void onResult(int requestId, int retCode, IInfoRequest.IInfoRequestParam param) {
        mDelegate.onAddGroupMemberResult(requestId, retCode, ((IInfoRequest.AddGroupMemberParam) param).memberIds);
    }
}
