/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: an
 * out-of-dialog MESSAGE with a user-data value that the sent-callback hands back.
 */
package org.pjsip.pjsua2;

public class SendArbitraryMessageParam {
    private SWIGTYPE_p_void userData;
    private final SipTxOption txOption = new SipTxOption();

    public SWIGTYPE_p_void getUserData() {
        return userData;
    }

    public void setUserData(SWIGTYPE_p_void userData) {
        this.userData = userData;
    }

    public SipTxOption getTxOption() {
        return txOption;
    }

    public void delete() {
    }
}
