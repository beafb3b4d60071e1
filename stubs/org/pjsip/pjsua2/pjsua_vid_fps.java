/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a SWIG enum; swigValue() is the native value and toString() the constant's name.
 */
package org.pjsip.pjsua2;

public enum pjsua_vid_fps {
    PJSUA_VID_FPS_15(15),
    PJSUA_VID_FPS_20(20),
    PJSUA_VID_FPS_25(25);

    private final int swigValue;

    pjsua_vid_fps(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }

    public static pjsua_vid_fps swigToEnum(int swigValue) {
        for (pjsua_vid_fps e : values()) {
            if (e.swigValue == swigValue) {
                return e;
            }
        }
        throw new IllegalArgumentException("No enum " + pjsua_vid_fps.class + " with value " + swigValue);
    }
}
