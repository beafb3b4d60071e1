/*
 * Sends HTTP requests to the app's backend in three styles: queued Volley GET and POST that report
 * to a BaseVolley, blocking GET and POST with Apache HttpClient that return parsed JSON, and
 * multipart uploads on new threads through Commons HttpClient. Every call except sendErrLog takes
 * its base URL from the system property courier.legacyUrl, falls back to the baseUrl string
 * resource, and appends the given path. The Volley methods share the app-wide queue from MyApp and
 * use tags to replace earlier requests.
 */
package com.bratator.courier.util;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.bratator.courier.R;
import com.bratator.courier.constants.IPConstants;
import com.bratator.courier.ui.MyApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpUtil {

	static Context context;

	public static void doGet(Context context, String url, String tag,
			final BaseVolley baseVolley) {
		String baseUrl = System.getProperty("courier.legacyUrl", context.getResources().getString(R.string.baseUrl));
		// Cancelling by tag first lets a repeated request with the same tag supersede any pending
		// one, so only the latest response reaches its listener.
		MyApp.getHttpQueues().cancelAll(tag);
		url = baseUrl + url;
		JsonObjectRequest jr = new JsonObjectRequest(Request.Method.GET, url, null,
				baseVolley.successListener(), baseVolley.errorListener());

		jr.setTag(tag);
		MyApp.getHttpQueues().add(jr);
		MyApp.getHttpQueues().start();
	}

	public static void doPost(Context context, String url, String tag,
			final Map<String, String> params, final BaseVolley baseVolley) {
		String baseUrl = System.getProperty("courier.legacyUrl", context.getResources().getString(R.string.baseUrl));
		MyApp.getHttpQueues().cancelAll(tag);

		url = baseUrl + url;
		// The body is read as a string and parsed here, so a reply that is not a JSON object
		// reaches onError as a VolleyError wrapping the JSONException.
		final StringRequest sr = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jobj = new JSONObject(response);
							baseVolley.onSuccess(jobj);
						} catch (JSONException e) {
							baseVolley.onError(new VolleyError(e));
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						baseVolley.onError(error);
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Volley form-encodes this map as the request body.
				return params;
			}
		};
		// 20000 ms timeout, one retry and a backoff multiplier of 1.0, so the retry waits up to
		// 20000 + 20000*1.0 = 40000 ms.
		sr.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
		sr.setTag(tag);
		MyApp.getHttpQueues().add(sr);
		MyApp.getHttpQueues().start();
	}

	public abstract <T> void doHttpResult(T data, Map<String, String> map);

	public abstract <T> void doHttpFailResult(T data);

	/**
	 * Blocks the calling thread. Each key of params becomes a query parameter with its optString
	 * value, e.g. {"page":2} on "/list" gives baseUrl/list?page=2. Returns the parsed body on
	 * status 200, and null on any other status or any exception, including a body that is not
	 * JSON.
	 */
	public static JSONObject myGet(Context context, String uri, JSONObject params) {
		HttpClient client = new DefaultHttpClient();
		String baseUrl = System.getProperty("courier.legacyUrl", context.getResources().getString(R.string.baseUrl));
		Uri.Builder query = Uri.parse(baseUrl + uri).buildUpon();
		for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
			String key = keys.next();
			query.appendQueryParameter(key, params.optString(key));
		}
		HttpGet httpGet = new HttpGet(query.build().toString());
		try {
			HttpResponse response = client.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				return new JSONObject(EntityUtils.toString(entity));
			}
		} catch (Exception e) {
			return null;
		} finally {
			// Runs on every path, so the client's connections are shut down whether the call
			// returned or failed.
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Blocks the calling thread and sends params serialized as a JSON body. A non-200 status
	 * returns null, but unlike myGet any exception is rethrown wrapped in RuntimeException.
	 */
	public static JSONObject myPost(Context context, String uri, JSONObject params) {
		HttpClient client = new DefaultHttpClient();
		String baseUrl = System.getProperty("courier.legacyUrl", context.getResources().getString(R.string.baseUrl));
		HttpPost httpPost = new HttpPost(baseUrl + uri);
		JSONObject jsonObject = null;
		try {
			StringEntity stringEntity = new StringEntity(params.toString());
			stringEntity.setContentEncoding("UTF-8");
			stringEntity.setContentType("application/json");
			httpPost.setEntity(stringEntity);
			HttpResponse response = client.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				jsonObject = new JSONObject(EntityUtils.toString(entity));
			}
			return jsonObject;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Written only by sendErrLog's worker thread, with that upload's HTTP status.
	 */
	private static int status;

	/**
	 * Receives either the response body or the literal "fail".
	 */
	public interface PostFileCallBack {
		public void callBack(String en);
	}

	/**
	 * Returns at once. The upload runs on a new thread, so callBack fires on that thread and not
	 * the caller's. The id, name and content parts are sent as UTF-8, and the file goes as the
	 * "file" part.
	 */
	public static void sendDataByHttpClientPost(final Context context,
			final String path, final String accesstoken,
			final String platform, final String tmplID, final String name,
			final String content, final int type, final int signID,
			final File file, final PostFileCallBack callBack) throws Exception {
		new Thread(new Runnable() {
			public void run() {
				PostMethod filePost = null;
				// Only IOException and its subclasses are caught below, each reporting "fail"; any
				// other exception ends the thread without calling callBack.
				try {
					Part[] parts = { new StringPart("accesstoken", accesstoken),
							new StringPart("platform", platform),
							new StringPart("id", tmplID, "UTF-8"),
							new StringPart("name", name, "UTF-8"),
							new StringPart("content", content, "UTF-8"),
							new StringPart("type", type + ""),
							new StringPart("signid", signID + ""),
							new FilePart("file", file) };
					String baseUrl = System.getProperty("courier.legacyUrl", context.getResources().getString(
							R.string.baseUrl));
					filePost = new PostMethod(baseUrl + path);
					filePost.setRequestEntity(new MultipartRequestEntity(parts,
							filePost.getParams()));
					org.apache.commons.httpclient.HttpClient client = new org.apache.commons.httpclient.HttpClient();
					client.getHttpConnectionManager().getParams()
							.setConnectionTimeout(5000);
					// This local status shadows the static field, which this method leaves
					// unchanged.
					int status = client.executeMethod(filePost);
					if (status == 200) {
						final String result = new String(filePost
								.getResponseBodyAsString());
						// Status 200 hands over the body; any other status sends "fail".
						callBack.callBack(result);
					} else {
						callBack.callBack("fail");
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					callBack.callBack("fail");
				} catch (HttpException e) {
					e.printStackTrace();
					callBack.callBack("fail");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callBack.callBack("fail");
				} catch (IOException e) {
					e.printStackTrace();
					callBack.callBack("fail");
				} finally {
					// Frees the connection whatever the outcome of the upload.
					if (filePost != null) {
						filePost.releaseConnection();
					}
				}
			}
		}).start();
	}

	/**
	 * Uploads a log file to /api/common/uploadlog on IPConstants.BASE_URL rather than the
	 * configured base URL, and returns at once; the result is kept only in the static status
	 * field.
	 */
	public static void sendErrLog(String token, final File file) throws Exception {
		final String mtoken = token;
		new Thread(new Runnable() {
			public void run() {
				PostMethod filePost = null;
				// Failures here are only printed; the caller gets no signal either way.
				try {
					Part[] parts = { new StringPart("accesstoken", mtoken), new FilePart("file", file) };
					String baseUrl = IPConstants.BASE_URL;
					filePost = new PostMethod(baseUrl + "/api/common/uploadlog");
					filePost.setRequestEntity(new MultipartRequestEntity(parts, filePost.getParams()));
					org.apache.commons.httpclient.HttpClient client = new org.apache.commons.httpclient.HttpClient();
					client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
					status = client.executeMethod(filePost);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (HttpException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (filePost != null) {
						filePost.releaseConnection();
					}
				}
			}
		}).start();
	}
}
