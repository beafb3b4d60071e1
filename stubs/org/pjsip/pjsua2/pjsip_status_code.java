/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a SWIG enum; swigValue() is the native value and toString() the constant's name.
 */
package org.pjsip.pjsua2;

public enum pjsip_status_code {
    PJSIP_SC_TRYING(100),
    PJSIP_SC_RINGING(180),
    PJSIP_SC_PROGRESS(183),
    PJSIP_SC_OK(200),
    PJSIP_SC_UNAUTHORIZED(401),
    PJSIP_SC_FORBIDDEN(403),
    PJSIP_SC_NOT_FOUND(404),
    PJSIP_SC_REQUEST_TIMEOUT(408),
    PJSIP_SC_TEMPORARILY_UNAVAILABLE(480),
    PJSIP_SC_CALL_TSX_DOES_NOT_EXIST(481),
    PJSIP_SC_BUSY_HERE(486),
    PJSIP_SC_REQUEST_TERMINATED(487),
    PJSIP_SC_INTERNAL_SERVER_ERROR(500),
    PJSIP_SC_BUSY_EVERYWHERE(600),
    PJSIP_SC_DECLINE(603),
    PJSIP_SC_NOT_ACCEPTABLE_ANYWHERE(606);

    private final int swigValue;

    pjsip_status_code(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }

    public static pjsip_status_code swigToEnum(int swigValue) {
        for (pjsip_status_code e : values()) {
            if (e.swigValue == swigValue) {
                return e;
            }
        }
        throw new IllegalArgumentException("No enum " + pjsip_status_code.class + " with value " + swigValue);
    }
}
