package com.daltedex.telecom.utils;

import com.daltedex.telecom.constants.Constants;
import com.daltedex.telecom.preference.PrefEssentialKeys;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs a phone in with the verification code it received. The server answers with the SIP secret
 * and sets the auth_token cookie, which is kept whole ("auth_token=...; ...") as the other SDK
 * requests send it back as their Cookie header.
 */
public class Login {

    public interface ILogin {
        void loginSuccess(String secret);

        void loginFail();
    }

    public static void login(final ILogin cb, final String phone, String verifyCode) {
        JSONObject body = new JSONObject();
        try {
            body.put("phone", phone);
            body.put("verify_code", verifyCode);
            body.put("appkey", PrefHelper.getInstance().getData("tp_appkey", ""));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        HttpJson.post(Constants.url(Constants.LOGIN_ADDRESS), body, null, new HttpJson.Result() {
            @Override
            public void onResult(JSONObject result, String authCookie) {
                String secret = result == null ? "" : result.optString("secret", "");
                if (result == null || authCookie == null || secret.isEmpty()) {
                    cb.loginFail();
                    return;
                }
                PrefEssentialUtil.setKey(PrefEssentialKeys.AUTH_TOKEN, authCookie);
                PrefEssentialUtil.setKey(PrefEssentialKeys.TOUCHPAL_PHONENUMBER_ACCOUNT, phone);
                cb.loginSuccess(secret);
            }
        });
    }
}
