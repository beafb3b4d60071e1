/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a SWIG enum; swigValue() is the native value and toString() the constant's name.
 */
package org.pjsip.pjsua2;

public enum pjsua_call_media_status {
    PJSUA_CALL_MEDIA_NONE(0),
    PJSUA_CALL_MEDIA_ACTIVE(1),
    PJSUA_CALL_MEDIA_LOCAL_HOLD(2),
    PJSUA_CALL_MEDIA_REMOTE_HOLD(3),
    PJSUA_CALL_MEDIA_ERROR(4);

    private final int swigValue;

    pjsua_call_media_status(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }

    public static pjsua_call_media_status swigToEnum(int swigValue) {
        for (pjsua_call_media_status e : values()) {
            if (e.swigValue == swigValue) {
                return e;
            }
        }
        throw new IllegalArgumentException("No enum " + pjsua_call_media_status.class + " with value " + swigValue);
    }
}
