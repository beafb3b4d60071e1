/*
 * Posts the phone number as JSON to the verification address and reports through the callback
 * whether any JSON answer came back.
 */
package com.daltedex.telecom.utils;

import com.daltedex.telecom.constants.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the account server to send a verification code to a phone by SMS.
 */
public class Verifier {

    public interface IVerifyCallBack {
        void onVerifySuccess();

        void onVerifyFailed();
    }

    public static void verify(final IVerifyCallBack cb, String phone) {
        JSONObject body = new JSONObject();
        try {
            body.put("phone", phone);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        HttpJson.post(Constants.url(Constants.VERIFICATION_ADDRESS), body, null, new HttpJson.Result() {
            @Override
            public void onResult(JSONObject result, String authCookie) {
                // Any non-null result counts as success, with neither its content nor the auth
                // cookie inspected, so only a null result reports failure.
                if (result != null) {
                    cb.onVerifySuccess();
                } else {
                    cb.onVerifyFailed();
                }
            }
        });
    }
}
