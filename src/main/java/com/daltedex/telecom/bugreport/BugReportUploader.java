/*
 * Runs the whole report on one background thread. The organizer gathers the logs into the output
 * directory, ZipCompressor packs that directory into bugreport.zip at the storage root, and the
 * zip is streamed as the body of a POST that carries the reason as a query parameter. Success
 * means HTTP 200 with nothing thrown. The result is then posted to the main looper, where it
 * reaches the app callback if one is set.
 */
package com.daltedex.telecom.bugreport;

import android.os.Handler;
import android.os.Looper;

import com.daltedex.telecom.IWalkieTalkieCallback;
import com.daltedex.telecom.MicroCallManager;
import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.actionmanager.facility.StorageManager;
import com.daltedex.telecom.constants.Constants;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.ZipCompressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Collects the logs (BugReportAttachmentsOrganizer), zips them and uploads the zip to the
 * bug-report service; the outcome goes to the app's callback on the main thread.
 */
public class BugReportUploader {
    private static final String TAG = "BugReportUploader";

    public void uploadBugReport(final String reason, MicroCallManager manager) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays false unless the server answers 200, so any earlier exception is reported
                // as a failure.
                boolean ok = false;
                HttpURLConnection conn = null;
                try {
                    new BugReportAttachmentsOrganizer().organizeFeedbackLogs();
                    File outputDir = StorageManager.getInst().getDirectory("output");
                    File zip = new File(StorageManager.getInst().getDirectory("/"), "bugreport.zip");
                    ZipCompressor.zip(outputDir.getAbsolutePath(), zip.getAbsolutePath());
                    conn = (HttpURLConnection) new URL(Constants.url(Constants.URL_BUG_REPORT_REQUEST)
                            + "?reason=" + java.net.URLEncoder.encode(reason, "UTF-8")).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/zip");
                    conn.setDoOutput(true);
                    // try-with-resources closes the request stream and the zip file before the
                    // response code is read.
                    try (OutputStream out = conn.getOutputStream(); InputStream in = new FileInputStream(zip)) {
                        byte[] buf = new byte[8192];
                        // Copies the zip in 8 KB chunks until read returns -1 at the end of the
                        // file.
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                        }
                    }
                    ok = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
                } catch (Exception e) {
                    TLog.e(TAG, "upload failed: %s", e.toString());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                final boolean success = ok;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        IWalkieTalkieCallback cb = WalkieTalkie.getCallback();
                        // Without a callback the outcome is dropped silently.
                        if (cb == null) {
                            return;
                        }
                        if (success) {
                            cb.onUploadLogSuccessfully();
                        } else {
                            cb.onUploadLogFailed();
                        }
                    }
                });
            }
        }, "bug-report").start();
    }
}
