/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a received
 * SIP message, kept in the pjsua2JNI table.
 */
package org.pjsip.pjsua2;

public class SipRxData {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected SipRxData(long cPtr, boolean cMemoryOwn) {
        swigCMemOwn = cMemoryOwn;
        swigCPtr = cPtr;
    }

    public SipRxData() {
        this(pjsua2JNI.alloc(), true);
    }

    /** A received message with its whole text and source. */
    SipRxData(String wholeMsg, String srcAddress) {
        this();
        pjsua2JNI.set(swigCPtr, "wholeMsg", wholeMsg);
        pjsua2JNI.set(swigCPtr, "srcAddress", srcAddress);
    }

    protected static long getCPtr(SipRxData obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }

    public String getWholeMsg() {
        Object v = pjsua2JNI.get(swigCPtr, "wholeMsg");
        return v == null ? "" : (String) v;
    }

    public String getSrcAddress() {
        Object v = pjsua2JNI.get(swigCPtr, "srcAddress");
        return v == null ? "" : (String) v;
    }

    public synchronized void delete() {
        if (swigCPtr != 0) {
            if (swigCMemOwn) {
                swigCMemOwn = false;
                pjsua2JNI.free(swigCPtr);
            }
            swigCPtr = 0;
        }
    }
}
