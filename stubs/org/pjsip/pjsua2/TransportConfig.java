/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: transport settings.
 */
package org.pjsip.pjsua2;

public class TransportConfig {
    private long port;
    private String publicAddress;

    public long getPort() {
        return port;
    }

    public void setPort(long v) {
        port = v;
    }

    public String getPublicAddress() {
        return publicAddress;
    }

    public void setPublicAddress(String v) {
        publicAddress = v;
    }

    public void delete() {
    }
}
