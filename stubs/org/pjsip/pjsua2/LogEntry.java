/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: one log line.
 */
package org.pjsip.pjsua2;

public class LogEntry {
    private final int level;
    private final String msg;
    private final String threadName;

    LogEntry(int level, String msg) {
        this.level = level;
        this.msg = msg;
        this.threadName = Thread.currentThread().getName();
    }

    public int getLevel() {
        return level;
    }

    public String getMsg() {
        return msg;
    }

    public String getThreadName() {
        return threadName;
    }
}
