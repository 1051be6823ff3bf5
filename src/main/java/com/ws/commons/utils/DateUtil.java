/*
 * Formats with a new SimpleDateFormat on each call, in the default time zone and locale.
 */
package com.ws.commons.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	public static String dateToString(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
