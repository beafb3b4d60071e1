package com.daltedex.telecom;

/**
 * The value of an SDK option (setOption/setCallOption): a number and, for some options, an object.
 */
public class OptionParam {
    public int arg0;
    public Object obj;
}
