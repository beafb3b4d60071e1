package com.daltedex.looop;

/**
 * A host and port.
 */
public class SockAddr {
    public final String host;
    public final int port;

    public SockAddr(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
