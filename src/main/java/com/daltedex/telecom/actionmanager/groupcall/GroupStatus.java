package com.daltedex.telecom.actionmanager.groupcall;

/**
 * Where this user stands with a group.
 */
public enum GroupStatus {
    EMPTY, IDLE, WAIT_JOIN, WAIT_QUIT
}
