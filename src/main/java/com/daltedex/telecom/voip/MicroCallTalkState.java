package com.daltedex.telecom.voip;

/**
 * The talk (floor) state of a group call member.
 */
public enum MicroCallTalkState {
    IDLE, APPLYING, TALKING, LISTENING, RELEASING
}
