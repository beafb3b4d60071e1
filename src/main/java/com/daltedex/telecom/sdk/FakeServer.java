/*
 * Posts JSON requests to three user endpoints of a fixed remote host: create, update and logout.
 * Each body carries the app key argument and the app secret that setCompanyInfo stored in
 * PrefHelper, plus the public key, the user id or both. createUser returns the JSON under "result"
 * as a string, a failure message for a non-200 status, or null otherwise. updateUserCredential and
 * logoutUser return true only on HTTP 200, and copy drains a response stream into memory for
 * createUser.
 */
package com.daltedex.telecom.sdk;

import android.text.TextUtils;
import android.util.Log;

import com.daltedex.telecom.utils.PrefHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FakeServer {

    /**
     * Base address that each path constant is appended to.
     */
    private static final String ADDRESS = "https://sdk.voip.example";
    private static final String CREATE = "/user/create";
    private static final String APP_KEY = "app_key";
    private static final String PUB_KEY = "pub_key";
    private static final String APP_SECRET = "app_secret";
    private static final String RESULT = "result";

    /**
     * Callers must tell three outcomes apart: the result JSON text, a failure message ending in
     * the status code (such as ":500"), and null for exceptions or a body without "result".
     */
    public static String createUser(String appkey, String public_key)  {
        try {

            JSONObject json = new JSONObject();
            json.put(APP_KEY, appkey);
            // Read from PrefHelper, which setCompanyInfo must already have initialized.
            json.put(APP_SECRET, PrefHelper.getInstance().getData("tp_appsecret",""));
            json.put(PUB_KEY, public_key);
            String request = json.toString();
            Log.i("xxxxx", "createUser/request");
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(ADDRESS + CREATE);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                OutputStream out = urlConnection.getOutputStream();
                // The request body is sent as UTF-8 JSON text.
                out.write(request.getBytes("UTF-8"));
                // Blocks until the server answers; the status decides which path is taken below.
                int retCode = urlConnection.getResponseCode();
                Log.i("xxxxx", "createUser/retCode:" + retCode);
                if (retCode != HttpURLConnection.HTTP_OK) {
                    return "创建用户失败,原因:" + retCode;
                }
                InputStream in = urlConnection.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The whole response is buffered before decoding, so multi-byte UTF-8 characters
                // are not split across reads.
                copy(in, baos);
                String response = new String(baos.toByteArray(), "UTF-8");
                // An empty body, or one without a "result" object, falls through to return null.
                if (!TextUtils.isEmpty(response)) {
                    // Malformed JSON throws JSONException, which the outer handler catches, giving
                    // null.
                    JSONObject obj = new JSONObject(response);
                    if (obj.has(RESULT)) {
                        JSONObject result = obj.getJSONObject(RESULT);
                        Log.i("xxxxx", result.toString());
                        return result.toString();
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on every exit, including the early returns above.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }


    private static final String UPDATE = "/user/update";
    private static final String USER_ID = "user_id";

    /**
     * 更新用户信息
     */
    public static boolean updateUserCredential(String appkey, String public_key, String user_id) {
        try {

            JSONObject json = new JSONObject();
            json.put(APP_KEY, appkey);
            json.put(APP_SECRET, PrefHelper.getInstance().getData("tp_appsecret",""));
            json.put(PUB_KEY, public_key);
            // Same body as createUser, plus the user id.
            json.put(USER_ID, user_id);
            String request = json.toString();

            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(ADDRESS + UPDATE);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                OutputStream out = urlConnection.getOutputStream();
                out.write(request.getBytes("UTF-8"));
                int retCode = urlConnection.getResponseCode();
                if (retCode == HttpURLConnection.HTTP_OK) {
                    return true;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    private static final String LOGOUT = "/user/logout";
    /**
     * 登出用户
     * @param appkey
     * @param user_id
     */
    public static boolean logoutUser(String appkey, String user_id) {
        try {

            JSONObject json = new JSONObject();
            json.put(APP_KEY, appkey);
            json.put(APP_SECRET, PrefHelper.getInstance().getData("tp_appsecret",""));
            json.put(USER_ID, user_id);
            String request = json.toString();
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(ADDRESS + LOGOUT);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                OutputStream out = urlConnection.getOutputStream();
                out.write(request.getBytes("UTF-8"));
                int retCode = urlConnection.getResponseCode();
                if (retCode == HttpURLConnection.HTTP_OK) {
                    return true;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 4096 bytes per read.
     */
    private static final int BUF_SIZE = 0x1000;

    /**
     * Reads until read returns -1 (end of stream) or 0, writing each chunk as it arrives, then
     * flushes; neither stream is closed here, so the caller owns both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[BUF_SIZE];
        for (; ; ) {
            int length = in.read(buf);
            if (length <= 0) {
                break;
            }
            out.write(buf, 0, length);
        }
        out.flush();
    }
}
