/*
 * Static helpers that empty cache directories and measure and format their size. The three clean
 * methods each resolve one directory and hand it to a single recursive delete, which empties the
 * directory but keeps the directory itself. getCacheSize sums bytes with a recursive walk and
 * turns the total into a unit string. No state is kept between calls.
 */
package com.bratator.courier.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;

/**
 * Sizes and clears the app's caches.
 */
public class DataCleanManager {

	/** Deletes /data/data/<package>/cache. */
	public static void cleanInternalCache(Context context) {
		deleteFilesByDirectory(context.getCacheDir());
	}

	/** Deletes /mnt/sdcard/android/data/<package>/cache. */
	public static void cleanExternalCache(Context context) {
		// The external cache is touched only while external storage is mounted; otherwise the call
		// does nothing.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			deleteFilesByDirectory(context.getExternalCacheDir());
		}
	}

	/** Deletes the files under the given directory. */
	public static void cleanCustomCache(String filePath) {
		if (filePath != null) {
			deleteFilesByDirectory(new File(filePath));
		}
	}

	/**
	 * Depth first: a subdirectory is emptied before its own delete, because File.delete does not
	 * remove a directory that still has entries. The result of each delete is not checked.
	 */
	private static void deleteFilesByDirectory(File directory) {
		if (directory != null && directory.exists() && directory.isDirectory()) {
			File[] files = directory.listFiles();
			// listFiles returns null when the directory cannot be read; nothing is deleted then.
			if (files == null) {
				return;
			}
			for (File item : files) {
				if (item.isDirectory()) {
					deleteFilesByDirectory(item);
				}
				item.delete();
			}
		}
	}

	/** Total size of a file or directory, e.g. "1.5MB". */
	public static String getCacheSize(File file) throws Exception {
		return getFormatSize(getFolderSize(file));
	}

	public static long getFolderSize(File file) throws Exception {
		long size = 0;
		File[] fileList = file.listFiles();
		if (fileList == null) {
			// listFiles is null for a plain file and for a missing or unreadable path, so a file
			// counts its length and anything else counts 0.
			return file.isFile() ? file.length() : 0;
		}
		for (File f : fileList) {
			size += f.isDirectory() ? getFolderSize(f) : f.length();
		}
		return size;
	}

	/**
	 * Example: 1536 bytes gives kiloByte 1.5, not below 1, and megaByte about 0.0015, so the
	 * result is "1.50KB". Under 1024 bytes the raw double is printed, e.g. 512 gives "512.0B".
	 */
	public static String getFormatSize(double size) {
		double kiloByte = size / 1024;
		if (kiloByte < 1) {
			return size + "B";
		}
		double megaByte = kiloByte / 1024;
		if (megaByte < 1) {
			return new BigDecimal(Double.toString(kiloByte)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
		}
		double gigaByte = megaByte / 1024;
		if (gigaByte < 1) {
			return new BigDecimal(Double.toString(megaByte)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
		}
		return new BigDecimal(Double.toString(gigaByte)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
	}
}
