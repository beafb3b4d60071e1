package com.bratator.courier.net;

import android.util.Log;

import com.bratator.courier.bean.User;
import com.bratator.courier.common.Constant;
import com.bratator.courier.net.adapter.LiveDataCallAdapterFactory;
import com.bratator.courier.util.UserKt;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the app's HTTP client once (init) and hands out its two services: {@link #get()} for the
 * RxJava calls and {@link #liveData} / {@link #getLiveData()} for the LiveData calls. Written in Java
 * so that callers can use both the field and the getter form.
 */
public final class NetManager {

    /** Header that carries the logged-in user's token on every call. */
    public static final String HEADER_TOKEN = "token";

    public static final NetManager instance = new NetManager();

    public static LiveDataService liveData;

    private static ApiService apiService;

    private NetManager() {
    }

    public static ApiService get() {
        return apiService;
    }

    public static LiveDataService getLiveData() {
        return liveData;
    }

    /** Builds OkHttp and Retrofit for baseUrl (ending with "/") and both services. */
    public void init(String baseUrl) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new TokenInterceptor())
                .addInterceptor(new LogInterceptor())
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(new LiveDataCallAdapterFactory())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        apiService = retrofit.create(ApiService.class);
        liveData = retrofit.create(LiveDataService.class);
    }

    /** Adds the stored user's token, when there is one. */
    private static final class TokenInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String token = null;
            try {
                User user = UserKt.getUser();
                if (user != null) token = user.getToken();
            } catch (RuntimeException e) {
                // no stored settings yet: the call goes out without a token
            }
            if (token != null && !token.isEmpty()) {
                request = request.newBuilder().header(HEADER_TOKEN, token).build();
            }
            return chain.proceed(request);
        }
    }

    /** Logs each call and its answer's status under Constant.HTTP_LOG. */
    private static final class LogInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            long start = System.nanoTime();
            Log.i(Constant.HTTP_LOG, "--> " + request.method() + " " + request.url());
            try {
                Response response = chain.proceed(request);
                Log.i(Constant.HTTP_LOG, "<-- " + response.code() + " " + request.url()
                        + " (" + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) + "ms)");
                return response;
            } catch (IOException e) {
                Log.i(Constant.HTTP_LOG, "<-- FAILED " + request.url() + ": " + e);
                throw e;
            }
        }
    }
}
