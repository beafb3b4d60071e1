/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: the director
 * class through which the library asks the app about the system (network type, foreground).
 */
package org.pjsip.pjsua2;

public class SystemStatusRetriever {
    public int getNetworkType() {
        return 0;
    }

    public boolean isForeground() {
        return true;
    }

    public void delete() {
    }
}
