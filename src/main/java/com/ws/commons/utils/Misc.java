package com.ws.commons.utils;

import java.util.Date;

public class Misc {

	/**
	 * The time as "yyyy-MM-dd HH:mm:ss", the form the gateway clients parse back.
	 */
	public static String dateToString(Date date) {
		// Default time zone and 24-hour clock. Example: 9:05 pm gives 21:05:00.
		return DateUtil.dateToString(date, "yyyy-MM-dd HH:mm:ss");
	}
}
