/*
 * Static java.io helpers for log and report files. Copy failures are logged under the FileUtils
 * tag instead of thrown, and a missing file reads as length 0.
 */
package com.daltedex.telecom.utils.storage;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * File helpers for the SDK's logs and bug reports.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    public static void deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        // Children go first because File.delete removes only an empty directory; a plain file has
        // null children and is deleted directly.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteDir(c);
            }
        }
        dir.delete();
    }

    public static long getFileLength(String path) {
        File f = new File(path);
        return f.exists() ? f.length() : 0;
    }

    public static boolean isFileExists(File f) {
        return f != null && f.exists();
    }

    /** Copies src to dst; false (logged) when it can't. */
    public static boolean copyFile(File src, File dst) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "copyFile " + src + ": " + e);
            return false;
        }
    }

    public static void copyFiles(File[] files, File dstDir) {
        if (files == null) {
            return;
        }
        if (!dstDir.exists()) {
            dstDir.mkdirs();
        }
        for (File f : files) {
            // Subdirectories and null entries are skipped, a failed copy is logged while the rest
            // go on, and a same-named file already in dstDir is overwritten.
            if (f != null && f.isFile()) {
                copyFile(f, new File(dstDir, f.getName()));
            }
        }
    }

    /** Keeps only the last keepBytes bytes of the file (the newest lines of a log). */
    public static void truncateFileFromEnd(String path, int keepBytes) {
        File f = new File(path);
        // A file no longer than keepBytes is left alone. For example, a 10,000-byte file with
        // keepBytes 4,096 keeps bytes 5,904 to 9,999.
        if (!f.exists() || f.length() <= keepBytes) {
            return;
        }
        byte[] tail = new byte[keepBytes];
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.seek(raf.length() - keepBytes);
            raf.readFully(tail);
            // setLength(0) also moves the file pointer back to 0, so the saved tail is written
            // from the start of the now empty file.
            raf.setLength(0);
            raf.write(tail);
        } catch (IOException e) {
            Log.w(TAG, "truncateFileFromEnd " + path + ": " + e);
        }
    }
}
