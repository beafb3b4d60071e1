/*
 * Gson-mapped verification reply: a code, the verifyReq and currVerifyReq values and a validate
 * value, all kept as raw strings.
 */
package com.ixvoro.android.verify;

import com.google.gson.annotations.SerializedName;

public class FirstVerifyRes {
    @SerializedName("code")
    public String code;
    @SerializedName("verifyReq")
    public String verifyReq;
    @SerializedName("currVerifyReq")
    public String currVerifyReq;
    @SerializedName("validate")
    public String validate;
}
