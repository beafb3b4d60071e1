/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: an opaque
 * "void *" user-data value, carried as its pointer.
 */
package org.pjsip.pjsua2;

public class SWIGTYPE_p_void {
    private transient long swigCPtr;

    protected SWIGTYPE_p_void(long cPtr, @SuppressWarnings("unused") boolean futureUse) {
        swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_void() {
        swigCPtr = 0;
    }

    protected static long getCPtr(SWIGTYPE_p_void obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }
}
