/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a SWIG enum; swigValue() is the native value and toString() the constant's name.
 */
package org.pjsip.pjsua2;

public enum ErrorCategory {
    ERROR_UNKNOWN(0),
    ERROR_NETWORK(1),
    ERROR_MEDIA(2),
    ERROR_SIGNALING(3);

    private final int swigValue;

    ErrorCategory(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }

    public static ErrorCategory swigToEnum(int swigValue) {
        for (ErrorCategory e : values()) {
            if (e.swigValue == swigValue) {
                return e;
            }
        }
        throw new IllegalArgumentException("No enum " + ErrorCategory.class + " with value " + swigValue);
    }
}
