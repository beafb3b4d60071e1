/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: the endpoint configuration.
 */
package org.pjsip.pjsua2;

public class EpConfig {

    private final LogConfig logConfig = new LogConfig();
    private final UaConfig uaConfig = new UaConfig();
    private final MediaConfig medConfig = new MediaConfig();

    public LogConfig getLogConfig() {
        return logConfig;
    }

    public UaConfig getUaConfig() {
        return uaConfig;
    }

    public MediaConfig getMedConfig() {
        return medConfig;
    }

    public void delete() {
    }
}
