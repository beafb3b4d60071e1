/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a call media event.
 */
package org.pjsip.pjsua2;

public class OnCallMediaStateParam {

    public void delete() {
    }
}
