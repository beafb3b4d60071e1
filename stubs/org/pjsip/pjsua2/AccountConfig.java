/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: an account's settings.
 */
package org.pjsip.pjsua2;

public class AccountConfig {
    private String idUri;
    private String registrarUri;
    private String proxyUri;
    private long regTimeoutSec;

    public String getIdUri() {
        return idUri;
    }

    public void setIdUri(String v) {
        idUri = v;
    }

    public String getRegistrarUri() {
        return registrarUri;
    }

    public void setRegistrarUri(String v) {
        registrarUri = v;
    }

    public String getProxyUri() {
        return proxyUri;
    }

    public void setProxyUri(String v) {
        proxyUri = v;
    }

    public long getRegTimeoutSec() {
        return regTimeoutSec;
    }

    public void setRegTimeoutSec(long v) {
        regTimeoutSec = v;
    }

    private final java.util.List<AuthCredInfo> authCreds = new java.util.ArrayList<>();
    private final SipHeaderVector regHeaders = new SipHeaderVector();

    public java.util.List<AuthCredInfo> getAuthCreds() {
        return authCreds;
    }

    public SipHeaderVector getRegHeaders() {
        return regHeaders;
    }

    /**
     * Does nothing here, whereas the SWIG class's delete() frees its native object.
     */
    public void delete() {
    }
}
