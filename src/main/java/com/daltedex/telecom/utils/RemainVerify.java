/*
 * Asks the server, in a background AsyncTask, for the remaining count for one phone number, then
 * reports either that integer or a failure through IRemainVerify. doInBackground sends the request
 * and returns the raw body. onPostExecute runs on the UI thread, parses the body and chooses which
 * callback to invoke. Both tokens are read from preferences on the calling thread before the task
 * starts.
 */
package com.daltedex.telecom.utils;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.daltedex.telecom.constants.Constants;
import com.daltedex.telecom.tools.debug.TLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class RemainVerify {

    /**
     * When a listener is given, each call to remain() ends in exactly one of these two methods,
     * and success receives the value at result.remain.
     */
    public interface IRemainVerify {
        void remainVerifySuccess(int remain);

        void remainVerifyFail();
    }

    private static final String TAG = "RemainVerify";

    /**
     * remainVerify may be null, in which case the request still runs and its outcome is dropped.
     */
    public static void remain(final String phoneNumber, final IRemainVerify remainVerify) {
        final String token = PrefEssentialUtil.getKeyString("auth_token", "");
        final String originalToken = PrefEssentialUtil.getAuthToken();
        new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... arg0) {
                // stays null when the request fails with an I/O error
                String result = null;
                int retcode = 0;
                HttpURLConnection conn = null;
                StringBuilder tRpUrlBuilder = new StringBuilder();
                // The query is <base>?_v=1&_token=<token>&phone=<phone>, and only the phone is
                // escaped by Uri.encode. For example, "+100 2" is sent as "%2B100%202".
                tRpUrlBuilder.append(Constants.url(Constants.URL_REMAIN_SMS) + "?_v=1");
                tRpUrlBuilder.append("&_token=" + originalToken);
                tRpUrlBuilder.append("&phone=" + Uri.encode(phoneNumber));
                try {
                    URL url = new URL(tRpUrlBuilder.toString());
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("Accept-Charset", "UTF-8");
                    conn.setRequestProperty("contentType", "UTF-8");
                    // The stored "auth_token" preference goes out unchanged as the Cookie header,
                    // separate from the _token query value.
                    conn.setRequestProperty("Cookie", token);
                    conn.setDoInput(true);
                    // Opening the connection happens here, so a network I/O failure jumps to the
                    // catch block and leaves result null.
                    retcode = conn.getResponseCode();
                    String respMsg = conn.getResponseMessage();
                    TLog.i(TAG, "resultMsg=" + respMsg);
                    TLog.i(TAG, "retcode" + retcode);
                    StringBuilder builder = new StringBuilder();
                    // Any status other than 200 leaves the builder empty, so result becomes "" and
                    // takes the same failure path as an I/O error.
                    if (retcode == HttpURLConnection.HTTP_OK) {
                        InputStream nis = conn.getInputStream();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(nis));
                        String line;
                        // readLine strips line breaks, so lines are joined directly, which is
                        // harmless for a JSON body.
                        while ((line = bufferedReader.readLine()) != null) {
                            builder.append(line);
                        }
                    }
                    result = builder.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                int remain = 0;
                // Both a null result (I/O error) and "" (non-200 status or empty body) count as
                // failure.
                if (TextUtils.isEmpty(result)) {
                    if (remainVerify != null) {
                        remainVerify.remainVerifyFail();
                    }
                } else {
                    try {
                        // The body must look like {"result":{"remain":N}}. Non-JSON text, a
                        // missing key or a non-integer value throws JSONException and takes the
                        // failure path.
                        remain = new JSONObject(result).getJSONObject("result").getInt("remain");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (remainVerify != null) {
                            remainVerify.remainVerifyFail();
                        }
                        return;
                    }
                    if (remainVerify != null) {
                        remainVerify.remainVerifySuccess(remain);
                    }
                }
            }

        }.execute("");
    }

}
