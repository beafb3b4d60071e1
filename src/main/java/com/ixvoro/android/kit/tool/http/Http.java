/*
 * Runs one HTTP call whose JSON response is parsed into a type T, and keeps the outcome on the
 * instance. The constructor resolves T once from the concrete subclass through the kit's reflect
 * helper, and that type is used for both parsing and cache lookups. Callers build the request with
 * url and add, then call execute to run it on the current thread, or enqueue to run it on an IO
 * thread and deliver the instance on the UI thread. Each execute first clears code, result and
 * failure. When cacheTime is positive, a cached result keyed by URL is tried before the network.
 * All instances without their own client share one static OkHttpClient.
 */
package com.ixvoro.android.kit.tool.http;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.ixvoro.android.kit.core.BestKit;
import com.ixvoro.android.kit.view.develop.LogView;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class Http<T> {

    /**
     * Content type used by jsonBody; getRequest itself always sends a form body.
     */
    protected static final MediaType CONTENT_JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Built lazily by the first instance that has no client of its own, then reused by every such
     * instance.
     */
    private static OkHttpClient mDefaultHttpClient;
    private final Type mType;
    private int mCode;
    private T mResult;
    /**
     * True only while execute is running; enqueue callers can poll it from another thread.
     */
    private boolean mRunning = false;
    /**
     * The throwable caught by the most recent execute, or null when that call completed without
     * throwing.
     */
    private Throwable mFailureException;
    private boolean mLoggable = true;
    private OkHttpClient mHttpClient;
    private Request.Builder mRequestBuilder;
    private FormBody.Builder mFormBuilder;
    /**
     * Maximum cache age in milliseconds; 0 or a negative value skips the cache completely.
     */
    private long mCacheTime = 0;

    protected Http() {
        // Because T is resolved here, it stays fixed for the life of the instance.
        mType = kit().reflect().getActualType(getClass(), 0);
    }

    protected final BestKit kit() {
        return BestKit.get();
    }

    public int getCode() {
        return mCode;
    }

    protected void setCode(int mCode) {
        this.mCode = mCode;
    }

    public T getResult() {
        return mResult;
    }

    protected void setResult(T mResult) {
        this.mResult = mResult;
    }

    protected Type getType() {
        return mType;
    }

    protected Class<?> getRawType() {
        return kit().reflect().getRawType(getType());
    }

    public boolean isRunning() {
        return mRunning;
    }

    void setRunning(boolean mRunning) {
        this.mRunning = mRunning;
    }

    /**
     * For example, 204 counts as success, while 304 does not. Neither does 0, the value left when
     * a call throws before any response arrives.
     */
    public boolean isSuccess() {
        return mCode >= 200 && mCode < 300;
    }

    protected Request.Builder getRequestBuilder() {
        if (mRequestBuilder == null) {
            mRequestBuilder = new Request.Builder();
        }
        return mRequestBuilder;
    }

    protected FormBody.Builder getFormBuilder() {
        if (mFormBuilder == null) {
            mFormBuilder = new FormBody.Builder();
        }
        return mFormBuilder;
    }

    /**
     * A client set through setHttpClient takes precedence; otherwise the shared default is used,
     * with 30-second timeouts.
     */
    private OkHttpClient getHttpClient() {
        OkHttpClient client = mHttpClient;
        if (client == null) {
            if (mDefaultHttpClient == null) {
                mDefaultHttpClient = okHttpBuilder(30, TimeUnit.SECONDS).build();
            }
            client = mDefaultHttpClient;
        }
        return client;
    }

    /**
     * The single value is applied to the connect, read and write timeouts alike.
     */
    protected OkHttpClient.Builder okHttpBuilder(long read, TimeUnit timeUnit) {
        return new OkHttpClient.Builder()
                .connectTimeout(read, timeUnit)
                .readTimeout(read, timeUnit)
                .writeTimeout(read, timeUnit);
    }

    protected Http<T> setLoggable(boolean loggable) {
        mLoggable = loggable;
        return this;
    }

    private boolean isLoggable() {
        return mLoggable;
    }

    protected Http<T> setHttpClient(OkHttpClient client) {
        mHttpClient = client;
        return this;
    }

    protected Http<T> url(String url) {
        getRequestBuilder().url(url);
        return this;
    }

    /**
     * Each value is serialized to JSON first and passed through toNonNull, so the form field
     * always gets a string.
     */
    protected Http<T> add(String name, Object obj) {
        String jsonText = kit().json().toJson(obj);
        getFormBuilder().add(name, kit().string().toNonNull(jsonText));
        return this;
    }

    protected RequestBody jsonBody(Object obj) {
        return RequestBody.create(CONTENT_JSON, kit().json().toJson(obj));
    }

    /**
     * Always a POST with the form body, which is empty when add was never called; a subclass can
     * override this to send jsonBody instead.
     */
    protected Request getRequest() {
        return getRequestBuilder().post(getFormBuilder().build()).build();
    }

    protected Http<T> cacheTime(long millis) {
        mCacheTime = millis;
        return this;
    }

    private long getCacheTime() {
        return mCacheTime;
    }

    public Http<T> execute() {
        // Clearing the previous outcome means a failed call never leaves the last call's code or
        // result visible.
        setRunning(true);
        mFailureException = null;
        mCode = 0;
        mResult = null;
        long start = System.nanoTime();
        // Declared outside the try so the catch can tell a failure in building the request (still
        // null) from a failure later on.
        Request request = null;
        try {
            request = getRequest();
            if (getCacheTime() > 0) {
                proceedCache(start, request);
            } else {
                proceedHttp(start, request);
            }
        } catch (Throwable e) {
            mFailureException = e;
            kit().log(e, request == null ? "getRequest error " + getCode() : getCode() + " " + request.toString(), (double) (System.nanoTime() - start) / 1e6);
        }
        setRunning(false);
        return this;
    }

    public final Throwable getFailure() {
        return mFailureException;
    }

    private void proceedHttp(long start, Request request) throws Exception {
        // A blocking network call; enqueue moves it onto the IO thread.
        Response response = getHttpClient().newCall(request).execute();
        setCode(response.code());
        // Logging needs both the kit-wide logger flag and this instance's own flag.
        if (kit().logger().isLoggable() && isLoggable()) {
            kit().log(LogView.show(start, request, response));
        }
        // The body is parsed whatever the status code, so an error response that is valid JSON for
        // T still becomes the result.
        setResult(parseResponse(response));
    }

    // Serves a cached result keyed by URL when usable; otherwise requests it and caches the response.
    private void proceedCache(long start, Request request) throws Exception {
        String key = request.url().toString();
        // The lookup receives the result type and the cache time, so a hit comes back already
        // typed as T.
        T cache = (T) kit().cache().get(key, getType(), getCacheTime());
        if (isCacheEnabled(cache)) {
            // A cache hit reports 200, so isSuccess holds even though no network call was made.
            setCode(HttpURLConnection.HTTP_OK);
            setResult(cache);
            if (kit().logger().isLoggable() && isLoggable()) {
                StringBuilder sb = cacheLog(start, request);
                kit().log(sb.toString());
            }
        } else {
            proceedHttp(start, request);
            // Only a usable result is stored. If parsing throws, proceedHttp exits by exception
            // and this put is never reached.
            if (isCacheEnabled(getResult())) {
                kit().cache().put(key, getResult());
            }
        }
    }

    /**
     * Null results and empty collections are unusable: an empty cached list forces a network call,
     * and an empty list from the network is not stored. Maps and arrays are not Collections, so
     * they count as usable even when empty.
     */
    protected boolean isCacheEnabled(T t) {
        return t != null && !(t instanceof Collection && ((Collection) t).isEmpty());
    }

    private StringBuilder cacheLog(long start, Request request) {
        StringBuilder sb = new StringBuilder();
        double time = (double) (System.nanoTime() - start) / 1e6;
        sb.append("\r\n").append("Request ").append(request.url()).append(" ").append(time).append("ms");
        sb.append("\r\n").append("Cache");

        String json = kit().json().toJson(getResult());
        // Only JSON shorter than 40,000 characters is pretty-printed; longer text is logged as it
        // is.
        if (kit().isNotNull(json) && json.length() < 4 * 10000) json = kit().json().prettyJson(json);
        sb.append("\r\n").append(json);
        return sb;
    }

    protected T parseResponse(Response response) throws Exception {
        ResponseBody body = response.body();
        if (body == null) return null;
        return parseResult(body.string());
    }

    protected T parseResult(String json) {
        // Null or empty text gives a null result instead of reaching the JSON parser.
        if (kit().isNotEmpty(json)) {
            return kit().json().fromJson(json, getType());
        }
        return null;
    }

    /**
     * The action runs on the UI thread only after execute has finished, so it sees the final code,
     * result and failure.
     */
    protected void enqueue(final Runnable action) {
        BestKit.get().executor().runOnIoThread(new Runnable() {
            @Override
            public void run() {
                execute();
                BestKit.get().executor().runOnUiThread(action);
            }
        });
    }

    /**
     * A fresh LiveData is made on each call and set exactly once, from the UI thread, with this
     * instance after the call finishes.
     */
    public LiveData<Http<T>> enqueue() {
        final MutableLiveData<Http<T>> liveData = new MutableLiveData<>();
        enqueue(new Runnable() {
            @Override
            public void run() {
                liveData.setValue(Http.this);
            }
        });
        return liveData;
    }
}
