/*
 * Shows logged network exchanges and exceptions as low-priority Android notifications and, when
 * one is opened, shows the stored log text as a scrolling list inside a fragment. The static show
 * overloads build the log text and title, then create a new instance whose private show posts the
 * notification. Only the exception path also stores the text in the kit cache under the view id
 * and puts that id in the intent as logId. On the receiving side, of returns a fragment only when
 * that extra is present. Its initView reads the text back from the cache, splits it into
 * 4000-character pages off the main thread and hands them to the adapter. Each public static
 * method returns early when logging is disabled.
 */
package com.ixvoro.android.kit.view.develop;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Observer;

import com.ixvoro.android.kit.core.BestKit;
import com.ixvoro.android.kit.view.BestFragment;
import com.ixvoro.android.kit.view.adapter.BaseViewAdapter;
import com.ixvoro.android.kit.view.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.GzipSource;
import okio.Okio;

public class LogView extends BestFragment {

    /**
     * Intent extra key for the cache key of the log text; the private show writes it, and of and
     * initView read it.
     */
    private static final String LOG_ID = "logId";

    /**
     * Title set by initView; the private show replaces it with the title and content joined by a
     * newline.
     */
    private String logTitle;
    /**
     * Full log text; it may start empty and be filled from the cache in initView, and a long press
     * copies this whole text rather than one page.
     */
    private String logText;

    public void setLogView(String title, String text) {
        this.logTitle = title;
        this.logText = text;
    }

    /**
     * Returns null when logging is off, the activity or its intent is missing, or the intent lacks
     * a non-empty logId. Otherwise it returns a fragment with empty text, which makes initView
     * load the log from the cache.
     */
    public static LogView of(Activity activity) {
        // 仅在日志可输出且 intent 带有 logId 时显示日志的详情界面
        if (!BestKit.get().logger().isLoggable() || activity == null || activity.getIntent() == null) {
            return null;
        }
        String logId = activity.getIntent().getStringExtra(LOG_ID);
        if (!BestKit.get().isNotEmpty(logId)) {
            return null;
        }
        LogView logView = new LogView();
        logView.setLogView("Log", "");
        return logView;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The list is built in code with no layout; the adapter below creates plain TextViews for
        // its rows.
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        configRecyclerView(recyclerView, false);
        recyclerView.setAdapter(viewAdapter);
        recyclerView.setPadding(5, 5, 5, 5);
        return recyclerView;
    }

    /**
     * Adapter over page strings; each item is one chunk of at most 4000 characters produced in
     * initView.
     */
    private BaseViewAdapter<String> viewAdapter = new BaseViewAdapter<String>(0) {

        @Override
        protected ViewHolder newViewHolder(ViewGroup parent, int viewType) {
            // Small 9sp black text so that dense log pages fit on screen.
            TextView textView = new TextView(getContext());
            textView.setTextSize(9);
            textView.setTextColor(Color.BLACK);
            return super.newViewHolder(textView);
        }

        @Override
        public void onBindView(ViewHolder holder, int position) {
            if (holder.itemView instanceof TextView) {
                ((TextView) holder.itemView).setText(getItem(position));
            }
        }

        @Override
        public boolean onItemLongClick(ViewHolder holder, int position) {
            // Copies the full log text, not just the pressed page; the toast appears only when the
            // copy reports success, and returning true consumes the long press.
            if (kit().phone().copyText(getContext(), logText)) {
                toast("Copy to clipboard");
            }
            return true;
        }
    };

    @Override
    protected void initView() {
        super.initView();
        if (getActivity() != null) {
            setTitle(logTitle);
            // 允许旋转屏幕
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        // 每 4000 个字符展示一页数据
        asyncTask(new Callable<List<String>>() {
            @Override
            public List<String> call() {
                List<String> dataList = new ArrayList<>();
                try {
                    // Falls back to the cache only when no text was set directly, as with
                    // instances from of; the key is the logId extra of the hosting activity.
                    if (kit().isEmpty(logText)) {
                        Activity activity = requireActivity();
                        String logId = activity.getIntent().getStringExtra(LOG_ID);
                        if (kit().isNotEmpty(logId)) {
                            logText = (String) kit().cache().get(logId, String.class);
                        }
                    }
                    // If nothing is found in the cache, the result is an empty page list.
                    if (!kit().isNotEmpty(logText)) {
                        return dataList;
                    }
                    int length = logText.length();
                    // Ceiling division: 9500 characters give 9500/4000 = 2, plus 1 for the
                    // remainder, so 3 pages; exactly 8000 characters give 2.
                    int pageSum = (length % 4000 == 0) ? (length / 4000) : (length / 4000) + 1;
                    for (int i = 0; i < pageSum; i++) {
                        // The last page ends at length rather than at the next 4000 boundary, so
                        // for 9500 characters the pages span 0-4000, 4000-8000 and 8000-9500.
                        String pageData = logText.substring(4000 * i, (i == pageSum - 1) ? length : (4000 * (i + 1)));
                        dataList.add(pageData);
                    }
                } catch (Throwable e) {
                    // Any failure, including requireActivity throwing when the fragment is
                    // detached, is logged, and the pages built so far are still returned.
                    log(e);
                }
                return dataList;
            }
        }).observe(getFragment(), new Observer<List<String>>() {
            @Override
            public void onChanged(List<String> dataList) {
                // Runs through the fragment's lifecycle and replaces the adapter's list with the
                // pages.
                viewAdapter.setDataList(dataList);
            }
        });
    }

    // region Show

    /**
     * 显示 Android 通知
     *
     * @param context   上下文
     * @param title     标题
     * @param content   内容
     * @param isCacheId 点击通知，是否缓存 logId
     */
    private void show(Context context, String title, String content, String logText, boolean isCacheId) {
        this.logTitle = title + "\n" + content;
        this.logText = logText;

        Context appContext = context.getApplicationContext();
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification service nothing is posted.
        if (manager == null) {
            return;
        }
        final String channelId = "BEST";
        // From Android O a channel is required; calling createNotificationChannel again with the
        // same id does not add a second channel.
        if (kit().phone().isAndroidO()) {
            NotificationChannel channel = new NotificationChannel(channelId, "Notification", NotificationManager.IMPORTANCE_MIN);
            channel.enableVibration(false);
            channel.setVibrationPattern(new long[]{0});
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }

        // The builder repeats the silent settings per notification for devices before O, which
        // have no channels; auto-cancel removes the notification when it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, channelId);
        builder.setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setVibrate(new long[]{0}).setSound(null)
                .setAutoCancel(true);

        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        Intent intent = getIntent(appContext);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only with isCacheId is the text saved under this view's id and the id passed as logId,
        // which is what lets of and initView reopen it.
        if (isCacheId) {
            intent.putExtra(LOG_ID, getViewId());
            kit().cache().put(getViewId(), logText);
        }
        // A random request code keeps each pending intent distinct, so FLAG_UPDATE_CURRENT does
        // not overwrite the extras of an earlier notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        // A random notification id keeps each log as its own notification instead of replacing the
        // previous one.
        manager.notify(UUID.randomUUID().hashCode(), builder.build());
    }

    /**
     * 记录网络请求与响应，并显示通知
     */
    public static String show(long startNs, final Request request, final Response response) {
        // Returns an empty string when there is no context or logging is off. Otherwise it returns
        // the text assembled so far, even if building or posting throws partway through.
        Context context = BestKit.get().getContext();
        if (context == null || !BestKit.get().logger().isLoggable()) {
            return "";
        }
        String route;
        StringBuilder logText = new StringBuilder();
        try {
            // Converts nanoseconds to milliseconds: a start 12,500,000 ns earlier gives 12.5.
            final double tookMs = (System.nanoTime() - startNs) / 1e6d;
            logText.append("\r\n");
            logText.append("Request ").append(request.url()).append(" ").append(tookMs).append("ms").append(" ").append(response.code()).append("\r\n");
            logText.append(request.headers()).append("\r\n");
            RequestBody requestBody = request.newBuilder().build().body();
            if (requestBody instanceof FormBody) {
                int size = ((FormBody) requestBody).size();
                for (int i = 0; i < size; i++) {
                    String name = ((FormBody) requestBody).name(i);
                    // Unnamed form fields are written as their value alone; named ones as name =
                    // value.
                    if (BestKit.get().isEmpty(name)) {
                        logText.append(((FormBody) requestBody).value(i)).append("\r\n");
                    } else {
                        logText.append(name).append(" = ").append(((FormBody) requestBody).value(i)).append("\r\n");
                    }
                }
            } else if (requestBody instanceof MultipartBody) {
                for (MultipartBody.Part part : ((MultipartBody) requestBody).parts()) {
                    boolean isFormData = false;
                    Headers headers = part.headers();
                    if (headers != null) {
                        for (int i = 0, len = headers.size(); i < len; i++) {
                            String key = headers.name(i);
                            String value = headers.value(i);
                            logText.append(key).append(": ").append(value).append("\r\n");
                            // Any part header value containing filename= marks a file part, whose
                            // bytes are replaced by a placeholder line.
                            if (value != null && value.contains("filename=")) {
                                isFormData = true;
                            }
                        }
                    }
                    requestBody = part.body();
                    if (requestBody != null) {
                        if (isFormData) {
                            logText.append("File content").append("\r\n");
                        } else {
                            Buffer requestBuffer = new Buffer();
                            requestBody.writeTo(requestBuffer);
                            try {
                                logText.append(requestBuffer.readUtf8()).append("\r\n");
                                logText.append(Okio.buffer(new GzipSource(requestBuffer)).readUtf8()).append("\r\n");
                            } catch (Exception e) {
                                logText.append(requestBuffer.readUtf8()).append("\r\n");
                            }
                        }
                    }
                    logText.append("\r\n");
                }
            } else {
                // Any other body is copied into a fresh buffer and logged as UTF-8 text.
                if (requestBody != null) {
                    Buffer requestBuffer = new Buffer();
                    requestBody.writeTo(requestBuffer);
                    logText.append(requestBuffer.readUtf8()).append("\r\n");
                }
            }
            logText.append("\r\n");
            logText.append(response.headers());
            String responseStr = BestKit.get().runSafely(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    ResponseBody responseBody = response.body();
                    if (responseBody == null) {
                        return "Response body is null";
                    }
                    MediaType contentType = responseBody.contentType();
                    if (contentType != null) {
                        // Binary content types are summarised by their type instead of being
                        // decoded as text.
                        if (contentType.toString().contains("octet-stream")
                                || contentType.toString().contains("image")
                                || contentType.toString().contains("video")) {
                            return "The ResponseBody Content-Type is " + contentType.toString();
                        }
                    }
                    BufferedSource source = responseBody.source();
                    source.request(Long.MAX_VALUE); // Buffer the entire body.
                    // Reading a clone of the buffered bytes leaves the response body itself
                    // unread, so the caller can still consume it.
                    return source.buffer().clone().readUtf8();
                }
            }, "");
            String responseText;
            // A null result also skips formatting and is passed through unchanged.
            if (BestKit.get().isNotNull(responseStr) && responseStr.length() < 40000) {
                // 不足 40000 个字符时格式化 JSON
                responseText = BestKit.get().json().prettyJson(responseStr);
            } else {
                responseText = responseStr;
            }
            logText.append("\r\n").append(responseText);

            // URL
            String encodedPath = request.url().encodedPath();
            String url = request.url().toString();
            route = url.replace(encodedPath, "");
            String time = BestKit.get().time().format("HH:mm:ss", new Date());
            String title = time + "  " + route;
            // 倒序拼接路径段
            StringBuilder pathBuilder = new StringBuilder();
            List<String> segments = request.url().pathSegments();
            // Segments a and b produce b/a/, which puts the last segment first in the notification
            // text.
            for (int i = segments.size() - 1; i >= 0; i--) {
                pathBuilder.append(segments.get(i)).append("/");
            }
            // Passing false means this notification carries no logId and nothing is cached.
            new LogView().show(context, title, response.code() + "  " + pathBuilder.toString(), logText.toString(), false);
        } catch (Throwable ignored) {
        }
        return logText.toString();
    }

    /**
     * 根据已有的日志文本显示网络请求通知
     */
    public static void show(final Request request, final Response response, String logText) {
        // Uses the same title and text layout as the overload that builds the log, for callers
        // that already hold the log text; failures are swallowed and nothing is returned.
        Context context = BestKit.get().getContext();
        if (context == null || !BestKit.get().logger().isLoggable()) {
            return;
        }
        String route;
        try {
            // URL
            String encodedPath = request.url().encodedPath();
            String url = request.url().toString();
            route = url.replace(encodedPath, "");
            String time = BestKit.get().time().format("HH:mm:ss", new Date());
            String title = time + "  " + route;
            // 倒序拼接路径段
            StringBuilder pathBuilder = new StringBuilder();
            List<String> segments = request.url().pathSegments();
            for (int i = segments.size() - 1; i >= 0; i--) {
                pathBuilder.append(segments.get(i)).append("/");
            }
            new LogView().show(context, title, response.code() + "  " + pathBuilder.toString(), logText, false);
        } catch (Throwable ignored) {
        }
    }

    /**
     * 显示异常通知
     */
    public static void show(Throwable throwable) {
        Context context = BestKit.get().getContext();
        // A null throwable is ignored, just as when there is no context or logging is off.
        if (context == null || !BestKit.get().logger().isLoggable() || throwable == null) {
            return;
        }
        try {
            BestKit kit = BestKit.get();
            // Exception
            String title = kit.time().format("HH:mm:ss", new Date()) + " " + throwable.getClass().getCanonicalName();
            // Serves as the notification body and the first line of the text: Android version and
            // model, then the app version name and code.
            String exception = "Android:" + kit.phone().getVersion() + " - " + kit.phone().getModel() + "  " + kit.apk().getVersionName(context) + " - " + kit.apk().getVersionCode(context);
            String logText = exception + "\n" + kit.logger().getStackTrace(throwable);
            // Passing true caches the stack trace, so tapping the notification can reopen it
            // through of.
            new LogView().show(context, title, exception, logText, true);
        } catch (Throwable ignored) {
        }
    }
    // endregion
}
