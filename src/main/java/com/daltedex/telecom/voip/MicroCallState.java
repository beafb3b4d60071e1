package com.daltedex.telecom.voip;

/**
 * States of the SDK's micro (group) calls.
 */
public enum MicroCallState {
    IDLE, CALLING, RINGING, TALKING, DISCONNECTED
}
