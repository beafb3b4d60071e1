package com.daltedex.telecom.voip.engine;

import java.util.Map;

/**
 * Options of an outgoing micro call: echo test and extra SIP headers.
 */
public class OutgoingCallOptions {
    public boolean isEchoSeek;
    public Map<String, String> headers;
}
