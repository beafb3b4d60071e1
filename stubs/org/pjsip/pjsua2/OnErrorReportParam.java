/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: an error report of a call.
 */
package org.pjsip.pjsua2;

public class OnErrorReportParam {
    private ErrorCategory category;
    private int code;
    private int subCode;

    public ErrorCategory getCategory() {
        return category;
    }

    public void setCategory(ErrorCategory v) {
        category = v;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int v) {
        code = v;
    }

    public int getSubCode() {
        return subCode;
    }

    public void setSubCode(int v) {
        subCode = v;
    }

    public void delete() {
    }
}
