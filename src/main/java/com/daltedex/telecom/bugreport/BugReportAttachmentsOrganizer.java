/*
 * Gathers diagnostic files for a feedback report into the storage manager's "output" directory and
 * packs them into a zip archive. organizeFeedbackLogs empties that directory and refills it with
 * four logs and their historic copies, each pair held to a 30 MiB budget, plus a trace file and
 * the app's database files. writeFeedbackReasonToFile adds the user's text, and zipLogFiles then
 * compresses the directory into the file named by getZippedLogFilePath. The calls need that order,
 * because organizing deletes anything written to the directory before it, including the reason
 * file. getCompletedReasonStr puts a block of device, app and account details in front of the
 * reason.
 */
package com.daltedex.telecom.bugreport;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.actionmanager.facility.StorageManager;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.PackageUtil;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import com.daltedex.telecom.utils.PrefUtil;
import android.text.TextUtils;
import com.daltedex.telecom.utils.ZipCompressor;
import com.daltedex.telecom.utils.storage.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BugReportAttachmentsOrganizer {
    private static final String TAG = BugReportAttachmentsOrganizer.class.getSimpleName();

    private static final String REASON_FILE_NAME = "feedback_reason.txt";
    private static final String ZIPPED_LOG_FILE_NAME = "output.zip";
    /**
     * Shared byte budget per log name, 30 × 1024 × 1024 = 31,457,280 bytes; the current log and
     * its .hist copy are held to it together.
     */
    private static final int TRUNCATED_LOG_SIZE = 30 * 1024 * 1024;

    public BugReportAttachmentsOrganizer() {
    }

    public void organizeFeedbackLogs() {
        StorageManager storageManager = StorageManager.getInst();

        File outputDir = storageManager.getDirectory("output");
        // Deleting the old directory first keeps files from a previous report out of this one; the
        // directory is then requested again with the flag set to true before anything is copied
        // into it.
        if (outputDir.exists()) {
            FileUtils.deleteDir(outputDir);
            storageManager.getDirectory("output", true);
        }

        copyLogsToOutputDir("andeslog.txt");
        copyLogsToOutputDir("logutil_sdk.txt");
        copyLogsToOutputDir("loooplog.txt");
        copyLogsToOutputDir("crash.txt");


        // Truncation runs on the copies in the output directory, after all copying is done, so the
        // source logs themselves are not cut.
        truncateLogFile("andeslog.txt");
        truncateLogFile("logutil_sdk.txt");
        truncateLogFile("loooplog.txt");
        truncateLogFile("crash.txt");

        copyTraceFile();
        copyDatabaseFiles();
    }

    private void copyLogsToOutputDir(String logFileName) {
        StorageManager storageManager = StorageManager.getInst();
        File andesLogFile = storageManager.getLogFile(logFileName);
        File andesHistoricLogFile = storageManager.getLogFile(logFileName + ".hist");

        File andesLogFileDst = getLogFileInOutputDir(logFileName);
        File andesHistoricLogDst = getLogFileInOutputDir(logFileName + ".hist");

        long logFileSize = FileUtils.getFileLength(andesLogFile.getAbsolutePath());
        // The historic log is copied only when the current log leaves room in the budget: for a 10
        // MiB current log it is copied, and for a log of 30 MiB or more it is skipped.
        if (logFileSize < TRUNCATED_LOG_SIZE) {
            FileUtils.copyFile(andesHistoricLogFile, andesHistoricLogDst);
        }

        FileUtils.copyFile(andesLogFile, andesLogFileDst);
    }

    // Keeps the newest part of the log; the historic log fills whatever is left of the size budget.
    private void truncateLogFile(String fileName) {
        File toBeTruncated = getLogFileInOutputDir(fileName);
        File histLogFile = getLogFileInOutputDir(fileName + ".hist");

        long logFileSize = FileUtils.getFileLength(toBeTruncated.getAbsolutePath());
        // Room left for the .hist copy: a 10 MiB current log leaves 31,457,280 − 10,485,760 =
        // 20,971,520 bytes, the size the historic copy is cut to.
        long logFileTruncateSize = TRUNCATED_LOG_SIZE - logFileSize;

        // At zero or below, the current log already fills the budget, so the historic copy is not
        // touched; in that case copyLogsToOutputDir did not copy it either.
        if (logFileTruncateSize > 0) {
            FileUtils.truncateFileFromEnd(histLogFile.getAbsolutePath(), (int) logFileTruncateSize);
        }

        // The current log is cut to the full budget, whatever happened to the historic copy.
        FileUtils.truncateFileFromEnd(toBeTruncated.getAbsolutePath(), TRUNCATED_LOG_SIZE);
    }

    private void copyTraceFile() {
        File traceFile = new File("/data/anr/traces.txt");
        File traceFileDst = getLogFileInOutputDir("traces.txt");
        FileUtils.copyFile(traceFile, traceFileDst);
    }

    private void copyDatabaseFiles() {
        String packageName = PackageUtil.getPackageName();
        File andesDbFile = new File("/data/data/" + packageName + "/databases/");
        File dstAndesDbFile = getLogFileInOutputDir("databases");
        TLog.i(getClass().getSimpleName(), "andesDbFile = [%s]; dstAndesDbFile = [%s]", andesDbFile, dstAndesDbFile);
        if(andesDbFile != null && dstAndesDbFile != null && andesDbFile.listFiles() != null){
            FileUtils.copyFiles(andesDbFile.listFiles(), dstAndesDbFile);
        }
    }

    /**
     * Only builds a path inside the output directory and does not create anything, so the returned
     * File may not exist yet.
     */
    private File getLogFileInOutputDir(String fileName) {
        StorageManager storageManager = StorageManager.getInst();
        File outputLogDir = storageManager.getDirectory("output");
        String filePath = outputLogDir.getAbsolutePath() + File.separator + fileName;
        return new File(filePath);
    }


    /**
     * Compresses the whole output directory; run it after organizeFeedbackLogs and
     * writeFeedbackReasonToFile so the archive holds their results.
     */
    public void zipLogFiles() {
        StorageManager storageManager = StorageManager.getInst();
        File outputLogDir = storageManager.getDirectory("output");
        String outputFilePath = getZippedLogFilePath();
        doZipFile(outputLogDir.getAbsolutePath(), outputFilePath);
    }

    private void doZipFile(String originalFilePath, String dstFilePath) {
        if (TextUtils.isEmpty(dstFilePath)) {
            return;
        }

        // An existing archive is removed first, so an earlier report's archive is not left in
        // place when compression starts.
        File zipFile = new File(dstFilePath);
        if (FileUtils.isFileExists(zipFile)) {
            zipFile.delete();
        }

        try {
            long currentTimestamp = System.currentTimeMillis();
            TLog.d(TAG, "before zip file: originalFilePath = " + originalFilePath + ", dstFilePath = " + dstFilePath);
            ZipCompressor.zip(originalFilePath, dstFilePath);
            TLog.d(TAG, "after zip file: time cost = " + (System.currentTimeMillis() - currentTimestamp));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getZippedLogFilePath() {
        StorageManager storageManager = StorageManager.getInst();
        // The archive is placed in the directory returned for "/", outside the output directory it
        // is built from, so it does not get zipped into itself.
        return storageManager.getDirectory("/") + File.separator + ZIPPED_LOG_FILE_NAME;
    }

    /**
     * Writes the text into the output directory with the platform's default charset, replacing any
     * earlier file of that name. It must follow organizeFeedbackLogs, which deletes the
     * directory's contents.
     */
    public void writeFeedbackReasonToFile(String reason) {
        StorageManager storageManager = StorageManager.getInst();
        String outputFilePath = storageManager.getDirectory("output") + File.separator + REASON_FILE_NAME;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(outputFilePath));
            fos.write(reason.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public String getCompletedReasonStr(String reason) {
        // A null reason yields the info block followed by two newlines and nothing else.
        return new StringBuilder().append(getUserBasicInfo()).append("\n\n").append(reason == null ? "" : reason).toString();
    }

    private String getUserBasicInfo() {
        String separatorLine = "----------------------------";
        // Unset preference values print as empty strings, so the block keeps the same lines either
        // way; it includes the user's nickname, phone number and user ID.
        return separatorLine + String.format("\nBrand: %s", Build.BRAND)
                + String.format("\n\nManufacturer: %s", Build.MANUFACTURER)
                + String.format("\n\nModel: %s", Build.MODEL)
                + String.format("\n\nSystem: %s", Build.VERSION.RELEASE)
                + String.format("\n\nVersion: %s", getVersionInfo(WalkieTalkie.getContext().getApplicationContext()))
                + String.format("\n\nNick name: %s", PrefUtil.getKeyString("personal_nickname", ""))
                + String.format("\n\nPhone number: %s", PrefEssentialUtil.getKeyString("touchpal_phonenumber_account", ""))
                + String.format("\n\nUser ID: %s", PrefEssentialUtil.getKeyString("account_user_id", ""))
                + "\n" + separatorLine;
    }


    private String getVersionInfo(Context context) {
        PackageInfo info;
        String versionCode = "";
        String versionName = "";
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode + "";
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A version name N and code C give "N(C)"; if the package lookup fails, both stay empty
        // and the result is "()".
        return String.format("%s(%s)", versionName, versionCode);
    }


}
