package com.bratator.courier.testing;

import backend.BackendServer;
import java.io.IOException;

/**
 * Starts the backend stand-in on a free port of 127.0.0.1 and points the clients' base-URL settings
 * at it. Call {@link BackendServer#stop()} when done.
 */
public final class TestBackend {
    private TestBackend() {
    }

    public static BackendServer start() throws IOException {
        return pointAt(BackendServer.start(0));
    }

    /** Sets courier.baseUrl, courier.legacyUrl, voip.baseUrl and ixvoro.baseUrl to the server's APIs. */
    public static BackendServer pointAt(BackendServer server) {
        String base = server.baseUrl();
        System.setProperty("courier.baseUrl", base + "app/");
        System.setProperty("courier.legacyUrl", base + "legacy/");
        System.setProperty("voip.baseUrl", base + "voip/");
        System.setProperty("ixvoro.baseUrl", base + "ixvoro/");
        return server;
    }
}
