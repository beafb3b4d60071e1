/*
 * Logs through android.util.Log every time, and also appends to the SDK log file once initialize
 * has been called. Every line goes to the SDK file; the Looop file is only located, moved to
 * .hist, or deleted here. File writes, moves and deletes are synchronized on the class, so a move
 * does not fall between two writes. The call statistics list is a separate in-memory store that
 * only adds and copies.
 */
package com.daltedex.telecom.voip.util;

import android.util.Log;

import com.daltedex.telecom.actionmanager.facility.StorageManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;

/**
 * The engine's logger: android.util.Log, and once initialize() has run, also the SDK log file
 * logutil_sdk.txt (loooplog.txt for the Looop layer), each with a ".hist" sibling that
 * transferLogFile moves the current file to. It also collects the per-call statistics records.
 */
public class LogUtil {
    private static final String LOG_FILE = "logutil_sdk.txt";
    private static final String LOOOP_LOG_FILE = "loooplog.txt";
    private static final String HIST = ".hist";

    /**
     * Volatile, so initialize on one thread turns on file output for every thread. False until
     * initialize runs.
     */
    private static volatile boolean sToFile;
    /**
     * Grows with each addVoipCallStat and is never cleared here; reads get a copy.
     */
    private static final List<String> sVoipCallStats = new ArrayList<>();
    /**
     * SimpleDateFormat keeps mutable state, so it is used only inside write, which is
     * synchronized.
     */
    private static final SimpleDateFormat FMT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    public static void initialize() {
        sToFile = true;
    }

    /**
     * With no args the text is used as it is, so a bare % needs no escaping. A bad pattern also
     * falls back to the raw text instead of throwing: d(tag, "50%") logs 50%, and d(tag, "%d",
     * "x") logs %d.
     */
    private static String format(String fmt, Object... args) {
        if (args == null || args.length == 0) {
            return fmt;
        }
        try {
            return String.format(fmt, args);
        } catch (IllegalFormatException e) {
            return fmt;
        }
    }

    private static synchronized void write(String level, String tag, String msg) {
        if (!sToFile) {
            return;
        }
        // Opens the file in append mode for each line and closes it afterwards, in the format
        // "MM-dd HH:mm:ss.SSS L/tag: msg". A failed write loses only that line.
        try (FileWriter w = new FileWriter(StorageManager.getInst().getLogFile(LOG_FILE), true)) {
            w.write(FMT.format(new Date()) + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException ignored) {
            // the log file is best effort
        }
    }

    public static void d(String tag, String fmt, Object... args) {
        String msg = format(fmt, args);
        // The device log gets every message; the file gets it only after initialize.
        Log.d(tag, msg);
        write("D", tag, msg);
    }

    public static void i(String tag, String fmt, Object... args) {
        String msg = format(fmt, args);
        Log.i(tag, msg);
        write("I", tag, msg);
    }

    public static void w(String tag, String fmt, Object... args) {
        String msg = format(fmt, args);
        Log.w(tag, msg);
        write("W", tag, msg);
    }

    public static void e(String tag, String fmt, Object... args) {
        String msg = format(fmt, args);
        Log.e(tag, msg);
        write("E", tag, msg);
    }

    /**
     * Uses the class's simple name as the tag.
     */
    public static void d(Class<?> cls, String fmt, Object... args) {
        d(cls.getSimpleName(), fmt, args);
    }

    public static void e(Class<?> cls, String fmt, Object... args) {
        e(cls.getSimpleName(), fmt, args);
    }

    public static synchronized void addVoipCallStat(String json) {
        sVoipCallStats.add(json);
    }

    /** The call statistics records collected so far (a copy). */
    public static synchronized List<String> getVoipCallStatLst() {
        return new ArrayList<>(sVoipCallStats);
    }

    public static String getLogFilePath() {
        return StorageManager.getInst().getLogFile(LOG_FILE).getAbsolutePath();
    }

    public static String getLooopLogFilePath() {
        return StorageManager.getInst().getLogFile(LOOOP_LOG_FILE).getAbsolutePath();
    }

    /**
     * Moves the current file to its .hist sibling. If there is no current file, an existing .hist
     * is kept.
     */
    private static synchronized void transfer(String path) {
        File f = new File(path);
        File hist = new File(path + HIST);
        if (f.exists()) {
            // The old .hist is deleted first, so the rename does not find its target already
            // there.
            hist.delete();
            f.renameTo(hist);
        }
    }

    public static void transferLogFile() {
        transfer(getLogFilePath());
    }

    public static void transferLooopLogFile() {
        transfer(getLooopLogFilePath());
    }

    /**
     * Deletes both the current SDK log and its .hist copy; missing files are skipped without an
     * error.
     */
    public static synchronized void deleteOldLogFile() {
        new File(getLogFilePath() + HIST).delete();
        new File(getLogFilePath()).delete();
    }

    public static synchronized void deleteOldLooopLogFile() {
        new File(getLooopLogFilePath() + HIST).delete();
        new File(getLooopLogFilePath()).delete();
    }
}
