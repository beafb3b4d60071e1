package com.daltedex.telecom.actionmanager.engine;

/**
 * The other side of a talk event: a user or a group, by id.
 */
public class PeerInfo {
    public String peerId;

    public PeerInfo() {
    }

    public PeerInfo(String peerId) {
        this.peerId = peerId;
    }

    @Override
    public String toString() {
        return "PeerInfo{" + peerId + "}";
    }
}
