package com.daltedex.telecom.looop;

import com.daltedex.looop.SockAddr;

/**
 * The HTTP proxy the Looop layer offers to the app: none while connections go direct.
 */
public class ProxyProvider {
    public static SockAddr getHttpProxy() {
        return null;
    }
}
