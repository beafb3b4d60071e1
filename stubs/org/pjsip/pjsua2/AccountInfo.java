/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: an account's state.
 */
package org.pjsip.pjsua2;

public class AccountInfo {
    private int id;
    private String uri;
    private boolean regIsActive;
    private int regStatus;
    private String regStatusText;

    public int getId() {
        return id;
    }

    public void setId(int v) {
        id = v;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String v) {
        uri = v;
    }

    public boolean getRegIsActive() {
        return regIsActive;
    }

    public void setRegIsActive(boolean v) {
        regIsActive = v;
    }

    public int getRegStatus() {
        return regStatus;
    }

    public void setRegStatus(int v) {
        regStatus = v;
    }

    public String getRegStatusText() {
        return regStatusText;
    }

    public void setRegStatusText(String v) {
        regStatusText = v;
    }

    /**
     * Does nothing here, whereas the SWIG class's delete() frees its native object.
     */
    public void delete() {
    }
}
