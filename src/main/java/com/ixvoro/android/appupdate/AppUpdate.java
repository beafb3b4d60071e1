/*
 * Runs the app update flow through one shared instance. checkUpdate queries the configured API on
 * an I/O thread, stores the returned AppInfo and reports whether its version code is higher than
 * the installed one. startDownload then streams that AppInfo's package to a temporary file,
 * verifies its md5 and renames it to a per-version name. startDownload, isAppDownloaded and
 * getApkUri all read mAppInfo, so they have nothing to work with until a check has succeeded. Only
 * the latest request is kept in mCall for cancel(). Listener callbacks are posted to the main
 * looper, while the flags are written from the worker thread.
 */
package com.ixvoro.android.appupdate;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvoro.android.kit.core.BestKit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 应用更新: 向 apiUrl 查询最新版本 (GET apiUrl?siteCode=&packageName=&versionCode=, 返回
 * {"success","code","message","data":AppInfo}), 比较本机 versionCode, 下载安装包到
 * files/appupdate 并校验 md5, 经 BestProvider 交给安装程序。上下文来自 BestKit (BestProvider 初始化)。
 * 回调都在主线程。
 */
public final class AppUpdate {

    private static final AppUpdate INSTANCE = new AppUpdate();
    private static final String APK_DIR = "appupdate";

    /**
     * One client serves both checks and downloads. OkHttp's read timeout applies between reads, so
     * a long but steady download is not cut off at 30 seconds.
     */
    private final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    /**
     * Bound to the main looper, so post() delivers every listener call on the main thread,
     * whatever thread started the work.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private String mApiUrl;
    private String mSiteCode;
    private AppUpdateListener mListener;
    /**
     * Result of the last successful check; null until one succeeds.
     */
    private AppInfo mAppInfo;
    /**
     * The two flags and mCall are volatile because worker threads write them and any thread may
     * read them.
     */
    private volatile boolean mChecking;
    private volatile boolean mDownloading;
    private volatile Call mCall;

    private AppUpdate() {
    }

    public static AppUpdate get() {
        return INSTANCE;
    }

    public AppUpdate setApiUrl(String apiUrl) {
        mApiUrl = apiUrl;
        return this;
    }

    public AppUpdate setSiteCode(String siteCode) {
        mSiteCode = siteCode;
        return this;
    }

    public AppUpdate setAppUpdateListener(AppUpdateListener listener) {
        mListener = listener;
        return this;
    }

    public AppInfo getAppInfo() {
        return mAppInfo;
    }

    public boolean isUpdateChecking() {
        return mChecking;
    }

    public boolean isDownloading() {
        return mDownloading;
    }

    /**
     * 终止正在进行的检查或下载
     */
    public void cancel() {
        // mCall is cleared before cancelling. Afterwards the worker sees the call as cancelled and
        // returns without a callback, so this method resets both flags itself.
        Call call = mCall;
        mCall = null;
        if (call != null) {
            call.cancel();
        }
        mChecking = false;
        mDownloading = false;
    }

    /**
     * Envelope of the update API; Gson fills the fields by their serialized names.
     */
    private static final class UpdateResponse {
        @SerializedName("success")
        boolean success;
        @SerializedName("code")
        String code;
        @SerializedName("message")
        String message;
        @SerializedName("data")
        AppInfo data;
    }

    public void checkUpdate() {
        // The listener is captured per request, so replacing it later does not redirect callbacks
        // for a request already running.
        final AppUpdateListener listener = mListener;
        final Context context = BestKit.get().getContext();
        // The flag is set and onCheckStart posted before validation, so a bad url or missing
        // context gives onCheckStart followed by onCheckFail.
        mChecking = true;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onCheckStart();
            }
        });
        // HttpUrl.parse returns null for a malformed or non-http(s) url; the check then fails
        // without any network call.
        HttpUrl url = mApiUrl == null ? null : HttpUrl.parse(mApiUrl);
        if (url == null || context == null) {
            mChecking = false;
            checkFail(listener, url == null ? "bad update url: " + mApiUrl : "BestKit is not initialised", null);
            return;
        }
        // packageName, versionCode and, when set, siteCode are appended to any query already
        // present in apiUrl.
        HttpUrl.Builder builder = url.newBuilder()
                .addQueryParameter("packageName", context.getPackageName())
                .addQueryParameter("versionCode", String.valueOf(BestKit.get().apk().getVersionCode(context)));
        if (mSiteCode != null) {
            builder.addQueryParameter("siteCode", mSiteCode);
        }
        final Call call = mClient.newCall(new Request.Builder().url(builder.build()).get().build());
        // Stored so cancel() can reach the request while it runs on the worker.
        mCall = call;
        BestKit.get().executor().runOnIoThread(new Runnable() {
            @Override
            public void run() {
                // try-with-resources closes the response on every path. A non-2xx status or
                // missing body is turned into an IOException and handled by the catch like a
                // network error.
                try (Response response = call.execute()) {
                    ResponseBody body = response.body();
                    if (!response.isSuccessful() || body == null) {
                        throw new IOException("HTTP " + response.code());
                    }
                    UpdateResponse resp = new Gson().fromJson(body.string(), UpdateResponse.class);
                    // If cancel() ran during the request, it has already cleared mChecking, so the
                    // worker returns without a callback.
                    if (call.isCanceled()) {
                        return;
                    }
                    // A reply with success false or no data fails with the server's message, which
                    // may be null.
                    if (resp == null || !resp.success || resp.data == null) {
                        mChecking = false;
                        checkFail(listener, resp == null ? "empty response" : resp.message, null);
                        return;
                    }
                    mAppInfo = resp.data;
                    // Only a strictly higher code counts as newer. A server code of 13 against an
                    // installed 12 gives true, and 12 against 12 gives false.
                    final boolean newer = resp.data.getVersionCode() > BestKit.get().apk().getVersionCode(context);
                    mChecking = false;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) listener.onCheckSuccess(newer);
                        }
                    });
                } catch (Exception e) {
                    // Cancelling makes execute throw, and that case is silent rather than reported
                    // as a failure.
                    if (call.isCanceled()) {
                        return;
                    }
                    mChecking = false;
                    checkFail(listener, e.getMessage(), e);
                }
            }
        });
    }

    private void checkFail(final AppUpdateListener listener, final String message, final Throwable t) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onCheckFail(message, t);
            }
        });
    }

    /**
     * Names the file "<package>-<versionCode>.apk" in the appupdate folder, so package a.b at
     * version 13 becomes "a.b-13.apk" and each version has its own file. Returns null when there
     * is no AppInfo, no context or no folder.
     */
    private File getApkFile() {
        AppInfo info = mAppInfo;
        BestKit kit = BestKit.get();
        if (info == null || kit.getContext() == null) {
            return null;
        }
        File dir = kit.file().getFileDir(APK_DIR);
        if (dir == null) {
            return null;
        }
        return new File(dir, kit.getContext().getPackageName() + "-" + info.getVersionCode() + ".apk");
    }

    /**
     * 当前版本信息对应的安装包已下载 (md5 一致)
     */
    public boolean isAppDownloaded() {
        File apk = getApkFile();
        if (apk == null || !apk.isFile()) {
            return false;
        }
        // A null or empty md5 accepts any existing file. Otherwise the file's digest must match,
        // ignoring case.
        String md5 = mAppInfo.getMd5();
        return md5 == null || md5.isEmpty() || md5.equalsIgnoreCase(BestKit.get().file().md5(apk));
    }

    public Uri getApkUri() {
        File apk = getApkFile();
        // Returns a Uri whether or not the file exists yet; isAppDownloaded tells whether it is
        // usable.
        return apk == null ? null : BestKit.get().file().toUri(apk);
    }

    public void startDownload() {
        final AppUpdateListener listener = mListener;
        final AppInfo info = mAppInfo;
        final File apk = getApkFile();
        HttpUrl base = mApiUrl == null ? null : HttpUrl.parse(mApiUrl);
        // HttpUrl.resolve keeps an absolute url as it is and resolves a relative one such as
        // "/files/app.apk" against the API's host. It returns null when the result is not a valid
        // url.
        final HttpUrl url = info == null || info.getUrl() == null || base == null ? null : base.resolve(info.getUrl());
        // This early failure is reported without onDownloadStart and leaves mDownloading
        // untouched.
        if (url == null || apk == null) {
            downloadFail(listener, "nothing to download", null);
            return;
        }
        mDownloading = true;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onDownloadStart();
            }
        });
        final Call call = mClient.newCall(new Request.Builder().url(url).get().build());
        mCall = call;
        BestKit.get().executor().runOnIoThread(new Runnable() {
            @Override
            public void run() {
                // Bytes go to a ".tmp" sibling, and the final name is only filled by the rename
                // after the md5 check passes.
                File tmp = new File(apk.getPath() + ".tmp");
                try (Response response = call.execute()) {
                    ResponseBody body = response.body();
                    if (!response.isSuccessful() || body == null) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // contentLength is -1 when the server sends no length, so the size from
                    // AppInfo is used instead. When both are 0 or less, no progress is posted.
                    long total = body.contentLength() > 0 ? body.contentLength() : info.getSize();
                    long done = 0;
                    long lastPercent = -1;
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(tmp)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            if (total > 0) {
                                // For example, 3,000,000 of 12,000,000 bytes gives 25. min caps
                                // the value at 100 when more bytes arrive than declared. A post
                                // happens only when the percent changes, so there are at most 101
                                // progress calls.
                                final long percent = Math.min(100, done * 100 / total);
                                if (percent != lastPercent) {
                                    lastPercent = percent;
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (listener != null) listener.onDownloadProgress(percent);
                                        }
                                    });
                                }
                            }
                        }
                    }
                    // Checked after the inner try has closed and flushed the output stream, so the
                    // digest covers the whole file.
                    String md5 = info.getMd5();
                    if (md5 != null && !md5.isEmpty() && !md5.equalsIgnoreCase(BestKit.get().file().md5(tmp))) {
                        throw new IOException("md5 mismatch");
                    }
                    // An existing apk is deleted first so the rename has a free target. If the
                    // delete fails, the rename is not attempted and the download fails.
                    if (apk.exists() && !apk.delete() || !tmp.renameTo(apk)) {
                        throw new IOException("cannot move " + tmp + " to " + apk);
                    }
                    mDownloading = false;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) listener.onDownloadSuccess();
                        }
                    });
                } catch (Exception e) {
                    //noinspection ResultOfMethodCallIgnored
                    tmp.delete();
                    // The partial file is removed before the cancel check, so a cancelled download
                    // also leaves no ".tmp" behind.
                    if (call.isCanceled()) {
                        return;
                    }
                    mDownloading = false;
                    downloadFail(listener, e.getMessage(), e);
                }
            }
        });
    }

    private void downloadFail(final AppUpdateListener listener, final String message, final Throwable t) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onDownloadFail(message, t);
            }
        });
    }

    private void post(Runnable task) {
        mMainHandler.post(task);
    }
}
