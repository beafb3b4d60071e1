/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a SWIG enum; swigValue() is the native value and toString() the constant's name.
 */
package org.pjsip.pjsua2;

public enum pjsip_event_id_e {
    PJSIP_EVENT_UNKNOWN(0),
    PJSIP_EVENT_TIMER(1),
    PJSIP_EVENT_TX_MSG(2),
    PJSIP_EVENT_RX_MSG(3),
    PJSIP_EVENT_TRANSPORT_ERROR(4),
    PJSIP_EVENT_TSX_STATE(5),
    PJSIP_EVENT_USER(6);

    private final int swigValue;

    pjsip_event_id_e(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }

    public static pjsip_event_id_e swigToEnum(int swigValue) {
        for (pjsip_event_id_e e : values()) {
            if (e.swigValue == swigValue) {
                return e;
            }
        }
        throw new IllegalArgumentException("No enum " + pjsip_event_id_e.class + " with value " + swigValue);
    }
}
