/*
 * On the log-size-check broadcast, a background thread decides whether to transfer, delete or only
 * size-check the SDK log and the looop log. The next due time is kept in preferences under one
 * key. On the first run, that time is set 12 hours ahead and any log of 15 MiB or more is deleted.
 * Once the time has passed, both logs are transferred whatever their size, and the time moves on.
 * Before then, only logs of 15 MiB or more are transferred.
 */
package com.daltedex.telecom.voip.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltedex.telecom.utils.PrefUtil;
import com.daltedex.telecom.utils.storage.FileUtils;
import com.daltedex.telecom.voip.util.LogUtil;

import java.util.Date;

public class LogSizeCheckReceiver extends BroadcastReceiver {

    public static final String LOG_SIZE_CHECK = "com.daltedex.telecom.action.log_size_check";
    private static final String TAG = "LogSizeCheckReceiver";
    /**
     * 1000 × 3600 × 12 = 43,200,000 ms, which fits in an int. It is added to long times below, so
     * the sum cannot overflow.
     */
    private static final int SCHEDULE_COPY_INTERVAL = 1000 * 3600 * 12; // 12 hours
    /**
     * 15 × 1024 × 1024 = 15,728,640 bytes.
     */
    private static final int TRUNCATED_LOG_SIZE = 15 * 1024 * 1024; // need transfer log when 15M

    @Override
    public void onReceive(Context context, Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        LogUtil.d(TAG, "handleIntent: " + action);

        if (LOG_SIZE_CHECK.equals(action)) {
            // Preference and file work runs on a new thread, not on the thread that calls
            // onReceive.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long nextUpdateTime = PrefUtil.getKeyLong("voip_check_next_transfer_log_time", 0L);

                    long now = System.currentTimeMillis();
                    LogUtil.d(TAG, "nextUpdateTime: " + new Date(nextUpdateTime) + "; now: " + new Date(now));
                    // The default of 0 means the key has never been written.
                    if (nextUpdateTime == 0) {
                        LogUtil.d(TAG, "handleIntent: first time");
                        // For example, if now is 1,000,000 ms, the next due time is 43,201,000 ms.
                        long time = System.currentTimeMillis() + SCHEDULE_COPY_INTERVAL;
                        PrefUtil.setKey("voip_check_next_transfer_log_time", time);
                        doCheck(true); // 第一次直接删了老的
                    } else if (nextUpdateTime <= now) {
                        // The next time is counted from now, not from the old due time, so missed
                        // intervals do not pile up into repeated transfers.
                        PrefUtil.setKey("voip_check_next_transfer_log_time", now + SCHEDULE_COPY_INTERVAL);
                        LogUtil.transferLogFile();
                        LogUtil.transferLooopLogFile();
                    } else {
                        doCheck(false);
                    }
                }
            }).start();
        }
    }

    /**
     * The two logs are checked on their own, and a null path skips that log. With first true, an
     * oversized log is deleted; otherwise it is transferred.
     */
    private void doCheck(boolean first) {
        String path = LogUtil.getLogFilePath();
        long size;
        if (path != null) {
            size = FileUtils.getFileLength(path);
            // The check uses >=, so a file of exactly 15,728,640 bytes already counts as
            // oversized.
            if (size >= TRUNCATED_LOG_SIZE) {
                LogUtil.d(TAG, "handleIntent: sdk log size more than 15M do transfer");
                if (first) {
                    LogUtil.deleteOldLogFile();
                } else {
                    LogUtil.transferLogFile();
                }
            }
        }

        path = LogUtil.getLooopLogFilePath();
        if (path != null) {
            size = FileUtils.getFileLength(path);
            if (size >= TRUNCATED_LOG_SIZE) {
                LogUtil.d(TAG, "handleIntent: looop log size more than 15M do transfer");
                if (first) {
                    LogUtil.deleteOldLooopLogFile();
                } else {
                    LogUtil.transferLooopLogFile();
                }
            }
        }
    }
}
