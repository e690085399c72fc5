package com.welviren.kcode.classes;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting for the notifications list and page.
 */
public class Utils {

	/**
	 * Formats ts, in milliseconds since the epoch (the notification's created_at, taken from
	 * Date.getTime or System.currentTimeMillis), with pattern in the device's time zone.
	 */
	public static String getDate(long ts, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(ts));
	}
}
