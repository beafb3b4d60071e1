/*
 * Relays group meta changes to the app callback, and does nothing while WalkieTalkie has no
 * callback set.
 */
package com.daltedex.telecom.actionmanager;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.actionmanager.engine.GroupStatusChangeInfo;
import com.daltedex.telecom.actionmanager.engine.GroupStatusChangeType;
import com.daltedex.telecom.actionmanager.engine.PeerInfo;

/**
 * Passes changes of a peer's or group's meta information on to the app.
 */
public class MetaInfoUpdater {
    /**
     * Reports the change under userId; peerInfo plays no part in what the app receives.
     */
    public void addOrUpdateMetaInfo(PeerInfo peerInfo, String userId) {
        if (WalkieTalkie.getCallback() != null) {
            WalkieTalkie.getCallback().onGroupMetaChanged(userId);
        }
    }

    public void updateGroupMetaInfo(PeerInfo peerInfo, GroupStatusChangeType changeType, GroupStatusChangeInfo info) {
        if (WalkieTalkie.getCallback() == null) {
            return;
        }
        // A NAME change that arrives without info falls to the generic branch, as do
        // MEMBER_JOINED, MEMBER_LEFT and ONLINE_STATE.
        if (changeType == GroupStatusChangeType.NAME && info != null) {
            WalkieTalkie.getCallback().onGroupNameChanged(peerInfo.peerId, info.groupName);
        } else {
            WalkieTalkie.getCallback().onGroupMetaChanged(peerInfo.peerId);
        }
    }
}
