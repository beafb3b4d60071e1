/*
 * Fetches the account's remaining balance from a server endpoint and reports it through an
 * IRemainMinutes callback. remain reads the auth token on the calling thread, then an AsyncTask
 * sends a GET carrying the token and an encoded channel code. onPostExecute runs on the main
 * thread and parses the JSON reply. A null or empty response calls remainMinutesFail, while any
 * other body calls remainMinutesSuccess, with 0 unless result_code is 2000 and a balance is read.
 */
package com.daltedex.telecom.utils;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.daltedex.telecom.constants.Constants;
import com.daltedex.telecom.tools.debug.TLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RemainMinutes {

    private static final String TAG = "RemainMinutes";

    public static void remain(final IRemainMinutes remainMinutes){

        // Read before the task starts, so the request uses the token that is current at call time.
        final String originalToken  = PrefEssentialUtil.getAuthToken();

        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                HttpURLConnection connection = null;

                String channelCode = (String) PrefHelper.getInstance().getData("tp_channelcode", "");
                // Only the channel code is URL-encoded; the token is appended to the query as
                // stored.
                channelCode = toURLEncoded(channelCode);
                try {

                    String authTokenValue = originalToken;
                    String acountGet=Constants.url(Constants.URL_REMAIN_MINITES)+"?lac=0&cid=0&base_id=0&auth_token="+authTokenValue+
                            "&_channel_code=" + channelCode + "&_new_account=1";
                    URL url = new URL(acountGet);
                    connection = (HttpURLConnection) url
                            .openConnection();
                    connection.setRequestProperty("Accept-Charset",
                            "UTF-8");
                    connection.setRequestProperty("contentType", "UTF-8");
                    connection.setDoInput(true);

                    int retCode = connection.getResponseCode();
                    String resultMsg = connection.getResponseMessage();
                    TLog.i(TAG,"resultMsg="+resultMsg);
                    TLog.i(TAG,"retcode"+retCode);
                    StringBuilder sb = new StringBuilder();

                    // A non-200 reply leaves sb empty and returns "", which onPostExecute treats
                    // as failure, the same as the null returned after an IOException.
                    if (retCode == HttpURLConnection.HTTP_OK) {
                        InputStream in = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                    }
                    return sb.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Both null and "" count as failure.
                if (TextUtils.isEmpty(s)) {
                    if (remainMinutes != null) {
                        remainMinutes.remainMinutesFail();
                    }
                } else {
                    long remain=0;
                    // A JSON error, a missing result_code, or a code other than 2000 all leave
                    // remain at 0 and still report success.
                    try {
                        JSONObject loginResult = new JSONObject(s);
                        int result_code=loginResult.getInt("result_code");
                        if (result_code == 2000) {
                            JSONObject jsonObject = loginResult.getJSONObject("result");
                            remain = jsonObject.getLong("balance");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (remainMinutes != null) {
                        remainMinutes.remainMinutesSuccess(remain);
                    }
                }
            }
        }.execute("");
    }

    /**
     * Called from onPostExecute, so implementations run on the main thread.
     */
    public interface IRemainMinutes{

        void remainMinutesSuccess(long remainTime);

        void remainMinutesFail();
    }

    /**
     * Null or empty input gives "". Otherwise the text is percent-encoded as UTF-8, so "a b&c"
     * becomes "a+b%26c". Any exception is logged with the raw input and also yields "".
     */
    public static String toURLEncoded(String paramString) {
        if (paramString == null || paramString.equals("")) {
            return "";
        }

        try {
            // Decodes the default-charset bytes as UTF-8 again, which is a round trip on Android
            // because its default charset is UTF-8.
            String str = new String(paramString.getBytes(), "UTF-8");
            str = URLEncoder.encode(str, "UTF-8");
            return str;
        } catch (Exception localException) {
            Log.i(TAG, paramString);
            return "";
        }
    }
}
