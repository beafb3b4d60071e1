/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: user agent settings, kept in memory.
 */
package org.pjsip.pjsua2;

/**
 * Holds the settings in plain fields that start at zero, false or null, unlike pjsua2, whose
 * constructor fills in library defaults.
 */
public class UaConfig {
    private String userAgent;
    private boolean mainThreadOnly;
    private int threadCnt;
    private int maxCalls;
    private SystemStatusRetriever systemStatusRetriever;

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String v) {
        userAgent = v;
    }

    public boolean getMainThreadOnly() {
        return mainThreadOnly;
    }

    public void setMainThreadOnly(boolean v) {
        mainThreadOnly = v;
    }

    public int getThreadCnt() {
        return threadCnt;
    }

    public void setThreadCnt(int v) {
        threadCnt = v;
    }

    public int getMaxCalls() {
        return maxCalls;
    }

    public void setMaxCalls(int v) {
        maxCalls = v;
    }

    public SystemStatusRetriever getSystemStatusRetriever() {
        return systemStatusRetriever;
    }

    public void setSystemStatusRetriever(SystemStatusRetriever v) {
        systemStatusRetriever = v;
    }

    public void delete() {
    }
}
