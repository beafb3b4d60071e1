package com.daltedex.baker;

import com.daltedex.baker.logger.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a patch by POSTing the handler's request JSON to its URL, on a background thread.
 */
class HttpDataFetcher implements IDataFetcher {
    private static final String TAG = "Baker##HttpDataFetcher";

    @Override
    public void fetchPatch(final long fromVersion, final IFetchHandler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(handler.getFetchUrl()).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    out.write(handler.formatRequestJsonObject(fromVersion).toString().getBytes("UTF-8"));
                    out.close();
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        handler.onFetchDataError(fromVersion, FetchDataFailureType.NETWORK_ERROR, "" + conn.getResponseCode());
                        return;
                    }
                    StringBuilder sb = new StringBuilder();
                    BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    for (String line; (line = r.readLine()) != null; ) {
                        sb.append(line);
                    }
                    JSONObject res = new JSONObject(sb.toString());
                    handler.onFetchDataResult(handler.parseFromVersion(res), handler.parseToVersion(res),
                            handler.parseServerDispatchTimestamp(res), handler.parseResponseContent(res));
                } catch (JSONException e) {
                    handler.onFetchDataError(fromVersion, FetchDataFailureType.PARSE_RESPONSE_ERROR, e.getMessage());
                } catch (Exception e) {
                    LogUtils.printStackTrace(TAG, e);
                    handler.onFetchDataError(fromVersion, FetchDataFailureType.NETWORK_ERROR, e.toString());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }, "baker-fetch").start();
    }
}
