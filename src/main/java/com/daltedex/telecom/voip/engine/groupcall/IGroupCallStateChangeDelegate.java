package com.daltedex.telecom.voip.engine.groupcall;

import java.util.HashSet;

/**
 * What a group's state controller asks of its owner (GroupCore).
 */
interface IGroupCallStateChangeDelegate {
    void doMakeGroupCall(String uri, HashSet<String> participants, int type);

    void doQuitGroup();

    /** The kernel's status; 2 is idle (registered). */
    int getKernelStatus();

    void onCreateNewGroupResult(int operationId, int retCode, String groupId);

    void onQuitGroupResult(int retCode);
}
