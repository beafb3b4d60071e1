/*
 * Sends a signed recharge request that credits a phone account with a number of minutes, and
 * reports the outcome through TPChargeCallback. charge reads the app key, channel code and secret
 * from preferences, makes an order number and a timestamp, signs them with toBase64MD5, and hands
 * a JSON body to post. post makes the HTTP request on an AsyncTask worker thread. It then calls
 * the callback on the main thread, with true only when the server answers HTTP 200 and a
 * result_code of 2000.
 */
package com.daltedex.telecom.sdk.callback;

import android.os.AsyncTask;
import android.util.Base64;

import com.daltedex.telecom.constants.Constants;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import com.daltedex.telecom.utils.PrefHelper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class TPChargeUtil {

    private static final int TIME_OUT = 10;
    private static final String TAG = "TPChargeUtil";

    /**
     * 充值
     *
     * @param phoneNum 手机号
     * @param reward   时长（分钟）
     */
    public static void charge(String phoneNum, int reward, TPChargeCallback callback) {
        String appKey = (String) PrefHelper.getInstance().getData("tp_appkey", "");

        String channelcode = (String) PrefHelper.getInstance().getData("tp_channelcode", "");

        // Sixteen characters drawn from a 36-symbol alphabet, new for each call.
        String order_number = getRandomString(16);

        String minute = "" + reward;

        // Milliseconds since the epoch. The same value goes into both the signed text and the JSON
        // body, so it is read only once.
        long timestamp = System.currentTimeMillis();

        // The signed text lists the same six fields that the body sends, in alphabetical key order
        // inside braces, so the signature covers exactly what is posted.
        String strA = "{account_name=" + phoneNum + "&appkey=" + appKey + "&channel_code=" + channelcode + "&order_number=" + order_number + "&reward=" + minute + "&timestamp=" + timestamp + "}";
        // Puts the app secret, the method and the endpoint path in front, giving
        // secret&POST&/voip/p2p_recharge&{...}.
        String signStr = PrefHelper.getInstance().getData("tp_appsecret", "") + "&POST&/voip/p2p_recharge&" + strA;

        // Changes the standard Base64 alphabet to its URL-safe form by swapping + for - and / for
        // _.
        signStr = toBase64MD5(signStr).replace('+', '-').replace('/', '_');
        // An MD5 digest is 16 bytes, which Base64.DEFAULT encodes as 24 characters ending in ==
        // plus a newline, 25 in all. Dropping the last three leaves the 22 characters that carry
        // the digest.
        signStr = signStr.substring(0, signStr.length() - 3);

        // A JSONException here is only printed, so the request is still sent with whatever fields
        // were put before it.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("account_name", phoneNum);
            jsonObject.put("appkey", appKey);
            jsonObject.put("channel_code", channelcode);
            jsonObject.put("order_number", order_number);
            jsonObject.put("reward", minute);
            jsonObject.put("timestamp", timestamp);
            jsonObject.put("sign", signStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        post(Constants.url("http://ws2.service.example/voip/p2p_recharge"), jsonObject, callback);

    }


    private static String getRandomString(int length) {
        String base = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }


    /**
     * 发送post请求获取json结果
     */
    private static void post(final String requestUrl, final JSONObject postBody, final TPChargeCallback callback) {
        // The auth token is read on the calling thread before the task starts and is sent as the
        // raw Cookie header value.
        final String token = PrefEssentialUtil.getKeyString("auth_token", "");
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(requestUrl);
                    urlConnection = (HttpURLConnection) url
                            .openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Cookie", token);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    OutputStream out = urlConnection.getOutputStream();

                    // The body is the JSON text encoded as UTF-8.
                    out.write(postBody.toString().getBytes("UTF-8"));

                    // Reading the response code completes the exchange with the server.
                    int retcode = urlConnection.getResponseCode();
                    String resultMsg = urlConnection.getResponseMessage();

                    TLog.i(TAG, "resultMsg=" + resultMsg);
                    TLog.i(TAG, "retcode" + retcode);

                    StringBuilder sb = new StringBuilder();
                    // Any status other than 200 leaves the builder empty, and onPostExecute treats
                    // the empty string it returns as a failure.
                    if (retcode == HttpURLConnection.HTTP_OK) {
                        InputStream in = urlConnection.getInputStream();
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(
                                        in));
                        String line = null;
                        // Lines are joined without their line breaks, which does not change how
                        // the JSON parses.
                        while ((line = reader.readLine()) != null)
                            sb.append(line);
                    }
                    return sb.toString();

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
                // Reached only after an IOException. Null, like an empty body, is reported as a
                // failure.
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Runs on the main thread. With a null callback the result is dropped without a
                // report.
                if (TextUtils.isEmpty(s)) {
                    if (callback != null)
                        callback.OnChargeCallback(false, "充值失败");
                } else {
                    boolean charged = false;
                    try {
                        // Success needs result_code to equal 2000. A missing code reads as 0 and
                        // text that does not parse throws, and both leave charged false. Only a
                        // failure carries a message.
                        charged = new JSONObject(s).optInt("result_code") == 2000;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (callback != null)
                        callback.OnChargeCallback(charged, charged ? "" : "充值失败");
                }
            }
        }.execute("");
    }


    /**
     * Returns null if hashing fails. s.getBytes uses the platform's default charset, so non-ASCII
     * text is hashed in that encoding.
     */
    public static final String toBase64MD5(String s) {
        String s1;
        try {
            byte[] btInput = s.getBytes();
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            mdInst.update(btInput);
            s1 = Base64.encodeToString(mdInst.digest(), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            s1 = null;
        }
        return s1;
    }
}
