/*
 * Sends one JSON POST per call on an AsyncTask and passes the answer to Result on the main thread.
 * doInBackground returns null on a non-200 status or an I/O error. Otherwise it returns the raw
 * body and any auth_token Set-Cookie value. onPostExecute parses that pair and calls the callback
 * on each of its paths. The result is null when the body is missing, is not JSON, or has a
 * result_code other than 2000.
 */
package com.daltedex.telecom.utils;

import android.os.AsyncTask;

import com.daltedex.telecom.tools.debug.TLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * POSTs a JSON body to one of the SDK's account servers on a background task and hands the
 * answer to the callback on the main thread: the "result" object when result_code is 2000, else
 * null. An auth token the server gives (a Set-Cookie "auth_token=...", or "auth_token" in the
 * result) comes with it as a cookie string "auth_token=<token>; path=/".
 */
class HttpJson {
    private static final String TAG = "HttpJson";
    /**
     * Milliseconds, used for both the connect timeout and the read timeout, so each phase waits up
     * to 10 s.
     */
    private static final int TIME_OUT = 10000;

    interface Result {
        void onResult(JSONObject result, String authCookie);
    }

    static void post(final String requestUrl, final JSONObject body, final String cookie, final Result cb) {
        new AsyncTask<String, String, Object[]>() {
            @Override
            protected Object[] doInBackground(String... params) {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(requestUrl).openConnection();
                    conn.setConnectTimeout(TIME_OUT);
                    conn.setReadTimeout(TIME_OUT);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Accept-Charset", "UTF-8");
                    conn.setRequestProperty("Content-Type", "application/json");
                    // A null or empty cookie sends no Cookie header.
                    if (cookie != null && !cookie.isEmpty()) {
                        conn.setRequestProperty("Cookie", cookie);
                    }
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                    int code = conn.getResponseCode();
                    TLog.i(TAG, "%s -> %d", requestUrl, code);
                    // Any status other than 200, including other 2xx codes, is handled like a
                    // network failure.
                    if (code != HttpURLConnection.HTTP_OK) {
                        return null;
                    }
                    StringBuilder sb = new StringBuilder();
                    InputStream in = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    // readLine strips line breaks, so the lines are joined into one string before
                    // parsing.
                    for (String line; (line = reader.readLine()) != null; ) {
                        sb.append(line);
                    }
                    String authCookie = null;
                    Map<String, List<String>> headers = conn.getHeaderFields();
                    for (Map.Entry<String, List<String>> h : headers.entrySet()) {
                        // Header names are matched ignoring case. The status line appears under a
                        // null key, hence the null check.
                        if (h.getKey() != null && h.getKey().equalsIgnoreCase("Set-Cookie")) {
                            for (String v : h.getValue()) {
                                // When several Set-Cookie values start with auth_token=, the last
                                // one wins, and the whole trimmed value, attributes included,
                                // becomes the cookie.
                                if (v.trim().startsWith("auth_token=")) {
                                    authCookie = v.trim();
                                }
                            }
                        }
                    }
                    return new Object[]{sb.toString(), authCookie};
                } catch (IOException e) {
                    TLog.e(TAG, "%s failed: %s", requestUrl, e.toString());
                    return null;
                } finally {
                    if (conn != null) {
                        // Runs on every path out of the try, including failures after the
                        // connection opened.
                        conn.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(Object[] r) {
                JSONObject result = null;
                String authCookie = null;
                if (r != null) {
                    try {
                        // r[0] is the body text and r[1] the Set-Cookie value or null, as
                        // doInBackground built them.
                        JSONObject json = new JSONObject((String) r[0]);
                        // A missing result_code reads as 0, so it fails this check.
                        if (json.optInt("result_code") == 2000) {
                            result = json.optJSONObject("result");
                            // A success with no result object still yields an empty object, so
                            // callers can tell success from failure by null alone.
                            if (result == null) {
                                result = new JSONObject();
                            }
                            authCookie = (String) r[1];
                            // A Set-Cookie header takes precedence; only without one is the cookie
                            // built from the result's auth_token. For example, token abc gives
                            // "auth_token=abc; path=/".
                            if (authCookie == null && !result.optString("auth_token", "").isEmpty()) {
                                authCookie = "auth_token=" + result.optString("auth_token") + "; path=/";
                            }
                        }
                    } catch (JSONException e) {
                        // A body that is not JSON leaves result and cookie null, and the callback
                        // still runs.
                        TLog.e(TAG, "bad answer from %s", requestUrl);
                    }
                }
                cb.onResult(result, authCookie);
            }
        }.execute("");
    }
}
