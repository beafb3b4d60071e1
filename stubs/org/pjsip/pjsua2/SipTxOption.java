/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: the options
 * of an outgoing SIP request (target, body, extra headers), kept in the pjsua2JNI table.
 */
package org.pjsip.pjsua2;

public class SipTxOption {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected SipTxOption(long cPtr, boolean cMemoryOwn) {
        swigCMemOwn = cMemoryOwn;
        swigCPtr = cPtr;
    }

    public SipTxOption() {
        this(pjsua2JNI.alloc(), true);
    }

    protected static long getCPtr(SipTxOption obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }

    public void setTargetUri(String v) {
        pjsua2JNI.set(swigCPtr, "targetUri", v);
    }

    public String getTargetUri() {
        return (String) pjsua2JNI.get(swigCPtr, "targetUri");
    }

    public void setContentType(String v) {
        pjsua2JNI.set(swigCPtr, "contentType", v);
    }

    public String getContentType() {
        return (String) pjsua2JNI.get(swigCPtr, "contentType");
    }

    public void setMsgBody(String v) {
        pjsua2JNI.set(swigCPtr, "msgBody", v);
    }

    public String getMsgBody() {
        return (String) pjsua2JNI.get(swigCPtr, "msgBody");
    }

    public synchronized SipHeaderVector getHeaders() {
        SipHeaderVector v = (SipHeaderVector) pjsua2JNI.get(swigCPtr, "headers");
        if (v == null) {
            v = new SipHeaderVector();
            pjsua2JNI.set(swigCPtr, "headers", v);
        }
        return v;
    }

    /** The header's value, or null when the request carries no such header. */
    String header(String name) {
        for (SipHeader h : getHeaders()) {
            if (name.equalsIgnoreCase(h.getHName())) {
                return h.getHValue();
            }
        }
        return null;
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
