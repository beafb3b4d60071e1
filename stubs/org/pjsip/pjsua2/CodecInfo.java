/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: one installed codec.
 */
package org.pjsip.pjsua2;

public class CodecInfo {
    private String codecId;
    private short priority;
    private String desc;

    public String getCodecId() {
        return codecId;
    }

    public void setCodecId(String v) {
        codecId = v;
    }

    public short getPriority() {
        return priority;
    }

    public void setPriority(short v) {
        priority = v;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String v) {
        desc = v;
    }

    public void delete() {
    }
}
