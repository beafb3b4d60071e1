package com.daltedex.telecom.voip;

/**
 * How a micro call ended.
 */
public enum MicroCallDisconnectedState {
    NONE, ERROR, HANGUP, CALL_NOT_EXIST, REQUEST_TIMEOUT, CALLEE_TEMPORARILY_UNAVAILABLE, SERVER_NOT_ALLOWED
}
