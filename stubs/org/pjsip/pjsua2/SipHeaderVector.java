/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a SWIG vector.
 */
package org.pjsip.pjsua2;

public class SipHeaderVector extends java.util.ArrayList<SipHeader> {
    public SipHeaderVector() {
    }

    public void delete() {
    }
}
