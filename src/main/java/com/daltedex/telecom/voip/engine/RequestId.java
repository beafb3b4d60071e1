package com.daltedex.telecom.voip.engine;

import org.pjsip.pjsua2.SWIGTYPE_p_void;

/**
 * A request id carried as a message's user data.
 */
public class RequestId extends SWIGTYPE_p_void {
    public RequestId(int id) {
        super(id, false);
    }

    public static int getId(SWIGTYPE_p_void userData) {
        return (int) getCPtr(userData);
    }
}
