package com.daltedex.telecom.voip.util;

import java.net.InetSocketAddress;

/**
 * Chooses the SIP edge (registrar and proxy) the accounts register with. The edge is a setting:
 * the system property voip.edge ("host:port", default 127.0.0.1:5060, where the SIP library's
 * switch answers); when it can't be read, the edge last used is kept, and with neither, null is
 * returned (the caller treats it as a timeout).
 */
public class EdgeSelector {
    public static boolean allFailed = false;
    private static InetSocketAddress sLastSelectEdge;

    public static class StunServer {
        public InetSocketAddress mAddress;
    }

    public InetSocketAddress select(boolean force) {
        String edge = System.getProperty("voip.edge", "127.0.0.1:5060");
        InetSocketAddress addr = null;
        if (edge != null && edge.lastIndexOf(':') > 0) {
            int i = edge.lastIndexOf(':');
            try {
                addr = new InetSocketAddress(edge.substring(0, i), Integer.parseInt(edge.substring(i + 1)));
            } catch (IllegalArgumentException e) {
                addr = null;
            }
        }
        if (addr == null || addr.isUnresolved()) {
            addr = sLastSelectEdge;
        }
        allFailed = addr == null;
        if (addr != null) {
            sLastSelectEdge = addr;
        }
        return addr;
    }

    public static InetSocketAddress getLastSelectEdge() {
        return sLastSelectEdge;
    }
}
