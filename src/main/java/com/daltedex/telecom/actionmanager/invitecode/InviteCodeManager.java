/*
 * Builds a JSON body to generate or resolve an invite code and posts it on a fresh background
 * thread. The single outcome is then handed to the callback through a main-looper Handler. The gen
 * flag picks both the result field that is read and the success callback. Any exception, a non-200
 * status or a missing field ends in onError.
 */
package com.daltedex.telecom.actionmanager.invitecode;

import android.os.Handler;
import android.os.Looper;

import com.daltedex.telecom.constants.Constants;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes and resolves group invite codes with the SDK service; answers come on the main thread.
 */
public class InviteCodeManager {
    private static final InviteCodeManager sInst = new InviteCodeManager();

    public static InviteCodeManager getInst() {
        return sInst;
    }

    public void genInviteCode(String appKey, final String groupId, String name, final ITempGroupCallback cb) {
        JSONObject body = new JSONObject();
        try {
            body.put("appkey", appKey);
            body.put("group_id", groupId);
            body.put("name", name);
        } catch (Exception e) {
            // A JSONException while filling the body reaches the caller as an
            // IllegalArgumentException, before any request is made.
            throw new IllegalArgumentException(e);
        }
        post(Constants.url(Constants.URL_GEN_CODE), body, groupId, cb, true);
    }

    public void queryInviteCode(String appKey, String code, final ITempGroupCallback cb) {
        JSONObject body = new JSONObject();
        try {
            body.put("appkey", appKey);
            body.put("code", code);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        // A query has no group id, so onError receives null as its groupId.
        post(Constants.url(Constants.URL_QUERY_CODE), body, null, cb, false);
    }

    private void post(final String url, final JSONObject body, final String groupId, final ITempGroupCallback cb,
                      final boolean gen) {
        // Created on the calling thread but bound to the main looper, so the answer is delivered
        // on the main thread whichever thread called.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String value = null;
                // Stays the message when the status is not 200 or the reply lacks the value; an
                // exception replaces it with its toString.
                String error = "request failed";
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        StringBuilder sb = new StringBuilder();
                        BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                        for (String line; (line = r.readLine()) != null; ) {
                            sb.append(line);
                        }
                        JSONObject res = new JSONObject(sb.toString());
                        JSONObject result = res.optJSONObject("result");
                        // Success needs both result_code 2000 and a result object; optInt gives 0
                        // for a missing code, which fails the check.
                        if (res.optInt("result_code") == 2000 && result != null) {
                            // Generating reads result.code and querying reads result.group_id; a
                            // missing key yields null and so leads to the error path.
                            value = result.optString(gen ? "code" : "group_id", null);
                        }
                    }
                } catch (Exception e) {
                    error = e.toString();
                } finally {
                    if (conn != null) {
                        // Released in finally, so the connection is dropped on success and on
                        // failure.
                        conn.disconnect();
                    }
                }
                final String v = value;
                final String err = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null value is the only failure signal, so an empty string from the
                        // server still counts as success.
                        if (v == null) {
                            cb.onError(err, groupId);
                        } else if (gen) {
                            cb.onInviteCodeResponse(v);
                        } else {
                            cb.onQueryCodeResponse(v);
                        }
                    }
                });
            }
        }, "invite-code").start();
    }
}
