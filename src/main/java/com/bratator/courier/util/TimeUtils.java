package com.bratator.courier.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

	/** yyyy-MM-dd HH:mm:ss */
	public static String getNormalTime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(time));
	}

	/** A duration in ms as mm:ss. */
	public static String long2String(long time) {
		long seconds = time / 1000;
		return String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/** A call's duration in ms as mm:ss, or HH:mm:ss from an hour on. */
	public static String longToString(Long time) {
		long seconds = time == null ? 0 : time / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.CHINA, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
		}
		return String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60);
	}
}
