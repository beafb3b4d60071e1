package com.daltedex.telecom.voip;

/**
 * The kind of a raw request sent inside a group call.
 */
public enum RawRequestType {
    UNKNOWN, TEXT, JSON, BINARY
}
