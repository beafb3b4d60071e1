package com.daltedex.telecom.voip;

/**
 * The answer to a request for the floor.
 */
public enum TalkResponseState {
    NONE, GRANTED, REJECTED, TIMEOUT, RELEASED
}
