package com.ws.commons.utils.monitor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The time bucket of monitor keys.
 */
class DateUtil {

	/**
	 * One bucket per minute, so 12:05:00 and 12:05:59 give the same key. A new formatter is made
	 * per call because SimpleDateFormat is not thread-safe.
	 */
	static String format(Date date) throws ParseException {
		return new SimpleDateFormat("yyyyMMddHHmm").format(date);
	}
}
