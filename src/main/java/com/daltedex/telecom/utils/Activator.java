/*
 * Sends an activation request to the activation address, made of the kind, the app key and the
 * stored channel code. The answer reaches the caller's callback through HttpJson.post, on the main
 * thread after doActivate has returned. Success needs both a result and an auth cookie, and the
 * cookie is stored as the auth token before the callback runs.
 */
package com.daltedex.telecom.utils;

import com.daltedex.telecom.constants.Constants;
import com.daltedex.telecom.preference.PrefEssentialKeys;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activates this device with the account server under the app key. A "new" activation gives an
 * anonymous auth_token: the token is kept, and the signed-in account (password, phone) is dropped.
 */
public class Activator {

    public interface IActivateCallBack {
        void onActivateSuccess(String info);

        void onActivateFailed();
    }

    public static void doActivate(final String kind, final IActivateCallBack cb, String appKey) {
        JSONObject body = new JSONObject();
        try {
            body.put("activate_type", kind);
            body.put("appkey", appKey);
            // A missing channel code is sent as "".
            body.put("channel_code", PrefHelper.getInstance().getData("tp_channelcode", ""));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        HttpJson.post(Constants.url(Constants.ACTIVATE_ADDRESS), body, null, new HttpJson.Result() {
            @Override
            public void onResult(JSONObject result, String authCookie) {
                // A result without an auth cookie counts as failure, and nothing is stored.
                if (result == null || authCookie == null) {
                    cb.onActivateFailed();
                    return;
                }
                PrefEssentialUtil.setKey(PrefEssentialKeys.AUTH_TOKEN, authCookie);
                // Only the "new" kind clears password and phone; any other kind keeps them.
                if ("new".equals(kind)) {
                    PrefEssentialUtil.setKey(PrefEssentialKeys.PASSWORD, "");
                    PrefEssentialUtil.setKey(PrefEssentialKeys.PHONE_NUMBER, "");
                }
                cb.onActivateSuccess(result.toString());
            }
        });
    }
}
