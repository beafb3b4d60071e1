/*
 * Posts a callback request for a call to an HTTP service and reports the result through
 * callback_listener with state 2 (success) or 3 (failure). invite builds the JSON body and URL on
 * the caller's thread, then starts one new thread per request for the network exchange. The
 * listener is called on that background thread, not on the caller's. The service's call_id, when
 * present, is passed on as the call id, and the caller's cid is echoed back unchanged.
 */
package com.daltedex.telecom.voip.engine;

import com.daltedex.telecom.constants.Constants;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The "2G callback": asks the server over HTTP to call both parties back, and reports the result
 * (state 2 success, 3 failure) to the listener from a background thread.
 */
public class CallbackInviter {
    /**
     * Passed through Constants.url before it is opened, so the URL actually used comes from that
     * method.
     */
    private static final String CALLBACK_ADDRESS = "https://ws2.vendor.example/voip/callback";
    /**
     * Milliseconds, applied separately to connecting and to reading, so one request can wait up to
     * about 10 s in each phase.
     */
    private static final int TIME_OUT = 10000;

    public interface callback_listener {
        void on_call_status_changed(int cid, String callId, int state, int code, String reason, String extraHeaders);
    }

    /**
     * A JSONException from building the body, or an IOException from a malformed URL, is thrown to
     * the caller; failures after the thread starts reach only the listener.
     */
    public void invite(String myPhone, String userAgent, final callback_listener listener, String peer,
                       String inviteHeader, final int cid) throws IOException, JSONException {
        final JSONObject body = new JSONObject();
        body.put("caller", myPhone);
        body.put("callee", peer);
        body.put("user_agent", userAgent);
        // A null header is sent as "" so the client_env key is always present in the body.
        body.put("client_env", inviteHeader == null ? "" : inviteHeader);
        final URL url = new URL(Constants.url(CALLBACK_ADDRESS));
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(TIME_OUT);
                    conn.setReadTimeout(TIME_OUT);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                    // Any status other than 200 ends the attempt with state 3, the HTTP status as
                    // the code, and an empty call id.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        listener.on_call_status_changed(cid, "", 3, conn.getResponseCode(), "wait for result timeout", "");
                        return;
                    }
                    StringBuilder sb = new StringBuilder();
                    BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    // readLine drops the line breaks, so a multi-line JSON reply is joined into
                    // one string before parsing.
                    for (String line; (line = r.readLine()) != null; ) {
                        sb.append(line);
                    }
                    JSONObject res = new JSONObject(sb.toString());
                    JSONObject result = res.optJSONObject("result");
                    String callId = result == null ? "" : result.optString("call_id", "");
                    // optInt yields 0 when result_code is missing, so a reply without it is
                    // reported as a failure; on success the code reported is always 200.
                    if (res.optInt("result_code") == 2000) {
                        listener.on_call_status_changed(cid, callId, 2, 200, "callbacksuccess", "");
                    } else {
                        listener.on_call_status_changed(cid, callId, 3, res.optInt("result_code"),
                                res.optString("reason", "wait for result timeout"), "");
                    }
                } catch (IOException | JSONException e) {
                    // Network and parse errors both report state 3 with code 0 and an empty call
                    // id.
                    listener.on_call_status_changed(cid, "", 3, 0, "wait for trying timeout", "");
                } finally {
                    // Runs on every path, including the early return for a non-200 status.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }, "callback-inviter").start();
    }
}
