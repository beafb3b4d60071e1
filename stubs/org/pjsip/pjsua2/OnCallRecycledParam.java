/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a call recycled event.
 */
package org.pjsip.pjsua2;

public class OnCallRecycledParam {

    public void delete() {
    }
}
