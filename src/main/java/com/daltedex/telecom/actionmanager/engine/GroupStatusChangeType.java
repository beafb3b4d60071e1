package com.daltedex.telecom.actionmanager.engine;

/**
 * What changed in a group.
 */
public enum GroupStatusChangeType {
    NAME, MEMBER_JOINED, MEMBER_LEFT, ONLINE_STATE
}
