package com.daltedex.telecom.voip.engine;

import org.pjsip.pjsua2.SWIGTYPE_p_void;

/**
 * A timer slot index carried as the timer's user data.
 */
public class TimerIndex extends SWIGTYPE_p_void {
    public TimerIndex(int index) {
        super(index, false);
    }

    public static int getIndex(SWIGTYPE_p_void userData) {
        return (int) getCPtr(userData);
    }
}
