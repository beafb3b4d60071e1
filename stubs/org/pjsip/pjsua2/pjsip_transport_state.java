/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a SWIG enum; swigValue() is the native value and toString() the constant's name.
 */
package org.pjsip.pjsua2;

public enum pjsip_transport_state {
    PJSIP_TP_STATE_CONNECTED(0),
    PJSIP_TP_STATE_DISCONNECTED(1),
    PJSIP_TP_STATE_SHUTDOWN(2),
    PJSIP_TP_STATE_DESTROY(3);

    private final int swigValue;

    pjsip_transport_state(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }

    public static pjsip_transport_state swigToEnum(int swigValue) {
        for (pjsip_transport_state e : values()) {
            if (e.swigValue == swigValue) {
                return e;
            }
        }
        throw new IllegalArgumentException("No enum " + pjsip_transport_state.class + " with value " + swigValue);
    }
}
