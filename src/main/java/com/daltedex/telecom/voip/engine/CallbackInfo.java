package com.daltedex.telecom.voip.engine;

/**
 * The two numbers of a call that is switched to callback mode.
 */
public class CallbackInfo {
    private final String caller;
    private final String callee;

    public CallbackInfo(String caller, String callee) {
        this.caller = caller;
        this.callee = callee;
    }

    public String getCaller() {
        return caller;
    }

    public String getCallee() {
        return callee;
    }
}
