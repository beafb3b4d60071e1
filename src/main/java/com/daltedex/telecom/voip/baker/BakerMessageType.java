package com.daltedex.telecom.voip.baker;

/**
 * What the Baker notify from the server says changed: the group records or the messages.
 */
public enum BakerMessageType {
    UNKNOWN, RECORD_CHANGED, NEW_MESSAGE
}
