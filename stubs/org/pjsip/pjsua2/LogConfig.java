/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: logging settings, kept in memory.
 */
package org.pjsip.pjsua2;

public class LogConfig {
    private int level;
    private int consoleLevel;
    private LogWriter writer;
    private long decor;

    public int getLevel() {
        return level;
    }

    public void setLevel(int v) {
        level = v;
    }

    public int getConsoleLevel() {
        return consoleLevel;
    }

    public void setConsoleLevel(int v) {
        consoleLevel = v;
    }

    public LogWriter getWriter() {
        return writer;
    }

    public void setWriter(LogWriter v) {
        writer = v;
    }

    public long getDecor() {
        return decor;
    }

    public void setDecor(long v) {
        decor = v;
    }

    public LogConfig() {
        decor = 0x1ff;
    }

    public void delete() {
    }
}
