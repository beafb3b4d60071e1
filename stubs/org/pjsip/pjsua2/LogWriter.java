/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: the log sink
 * the library writes its log lines to.
 */
package org.pjsip.pjsua2;

public class LogWriter {
    public void write(LogEntry entry) {
    }

    public void delete() {
    }
}
