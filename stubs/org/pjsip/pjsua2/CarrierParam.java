/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: the carrier (query server) address.
 */
package org.pjsip.pjsua2;

public class CarrierParam {
    private String addr;
    private int port;

    public String getAddr() {
        return addr;
    }

    public void setAddr(String v) {
        addr = v;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int v) {
        port = v;
    }

    public void delete() {
    }
}
