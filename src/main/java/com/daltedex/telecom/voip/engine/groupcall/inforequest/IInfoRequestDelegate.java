/*
 * Connects the request senders to the call: one send method per kind, and one result method per
 * kind that the senders call.
 */
package com.daltedex.telecom.voip.engine.groupcall.inforequest;

import java.util.HashSet;

/**
 * Sends the group information requests and takes their results (implemented by GroupCore).
 */
public interface IInfoRequestDelegate {
    void sendMessageSetSilent(int requestId, boolean isSilent);

    void sendMessageSetGroupName(int requestId, String groupName);

    void sendMessageAddMember(int requestId, HashSet<String> memberIds);

    /**
     * The only result method without a request id; the silence sender drops it.
     */
    void onSetSilentResult(int retCode, boolean isSilent);

    void onSetGroupNameResult(int requestId, int retCode, String groupName);

    void onAddGroupMemberResult(int requestId, int retCode, HashSet<String> memberIds);
}
