/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a SWIG enum; swigValue() is the native value and toString() the constant's name.
 */
package org.pjsip.pjsua2;

public enum pjsua_vid_resolution {
    PJSUA_VID_RESOLUTION_240x320(0),
    PJSUA_VID_RESOLUTION_360x480(1),
    PJSUA_VID_RESOLUTION_480x640(2),
    PJSUA_VID_RESOLUTION_288x288(3),
    PJSUA_VID_RESOLUTION_480x480(4),
    PJSUA_VID_RESOLUTION_720x720(5),
    PJSUA_VID_RESOLUTION_270x480(6),
    PJSUA_VID_RESOLUTION_432x768(7),
    PJSUA_VID_RESOLUTION_720x1280(8);

    private final int swigValue;

    pjsua_vid_resolution(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }

    public static pjsua_vid_resolution swigToEnum(int swigValue) {
        for (pjsua_vid_resolution e : values()) {
            if (e.swigValue == swigValue) {
                return e;
            }
        }
        throw new IllegalArgumentException("No enum " + pjsua_vid_resolution.class + " with value " + swigValue);
    }
}
