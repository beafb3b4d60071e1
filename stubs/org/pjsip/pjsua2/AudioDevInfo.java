/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: one sound device.
 */
package org.pjsip.pjsua2;

public class AudioDevInfo {
    private String name;
    private String driver;
    private long inputCount;
    private long outputCount;

    public String getName() {
        return name;
    }

    public void setName(String v) {
        name = v;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String v) {
        driver = v;
    }

    public long getInputCount() {
        return inputCount;
    }

    public void setInputCount(long v) {
        inputCount = v;
    }

    public long getOutputCount() {
        return outputCount;
    }

    public void setOutputCount(long v) {
        outputCount = v;
    }

    /**
     * Does nothing here, whereas the SWIG class's delete() frees its native object.
     */
    public void delete() {
    }
}
