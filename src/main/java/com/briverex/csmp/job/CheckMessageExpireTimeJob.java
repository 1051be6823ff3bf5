/*
 * Decides whether a message has expired, preferring an explicit expireTime and otherwise a
 * deadline a set number of days after msgRcvTime. Both are treated as epoch milliseconds and
 * compared with the current clock. On expiry the record's msgStat is set to "Fail" and failReason
 * to "Expired" before Expired is returned; every other path returns NotExpired.
 */
package com.briverex.csmp.job;

import com.ws.cedf.flow.IJob;
import com.ws.log.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class CheckMessageExpireTimeJob implements IJob {

	private static final String RESULT_EXPIRED = "Expired";
	private static final String RESULT_NOTEXPIRED = "NotExpired";
	private static final String PARAM_DEFAULTEXPIREDDAY = "DefaultExpiredDay";

	ThreadLocal<SimpleDateFormat> data_format_local = new ThreadLocal<SimpleDateFormat>();
	String date_format = "yyyyMMddHHmmss";
	/**
	 * Days added to msgRcvTime when no expireTime is given; kept at 3 unless init parses a valid
	 * DefaultExpiredDay.
	 */
	int defaultExpiredDay = 3;

	@Override
	public void init(Map<String, Object> config) {
		String strdefaultExpiredDay = (String) config.get(PARAM_DEFAULTEXPIREDDAY);

		try {
			// A missing key also lands in the catch, because Integer.valueOf(null) throws
			// NumberFormatException, so the default survives with a warning.
			this.defaultExpiredDay = Integer.valueOf(strdefaultExpiredDay);;
		} catch (NumberFormatException e) {
			LogUtils.warnFormat("{}:中的参数defaultExpiredDay={}不合法,使用默认值{}",getClass().getSimpleName(),strdefaultExpiredDay,this.defaultExpiredDay);
			LogUtils.warn(e);
		}
	}

	@Override
	public String exec(Map<String, Object> data) {
		LogUtils.debugFormat("Exec [CheckMessageExpireTimeJob],入口参数:{}",data);
		String expire_time = (String) data.get("expireTime");
		// A non-empty expireTime decides the outcome on its own: if it cannot be parsed the result
		// is NotExpired, and msgRcvTime is not consulted.
		if(expire_time != null && !expire_time.isEmpty()){
			try {
				long expireTime = Long.parseLong(expire_time);

				if(expireTime < new Date().getTime()){
					data.put("msgStat", "Fail");
					data.put("failReason", "Expired");
					LogUtils.debugFormat("Exec [CheckMessageExpireTimeJob],执行结果:{}",RESULT_EXPIRED);
					return RESULT_EXPIRED;
				}
				LogUtils.debugFormat("Exec [CheckMessageExpireTimeJob],执行结果:{}",RESULT_NOTEXPIRED);
				return RESULT_NOTEXPIRED;

			} catch (Exception e) {
				LogUtils.warn(e);
				LogUtils.debugFormat("Exec [CheckMessageExpireTimeJob],执行结果:{}",RESULT_NOTEXPIRED);
				return RESULT_NOTEXPIRED;
			}
		}
		String msgRcvTime = (String) data.get("msgRcvTime");
		if(msgRcvTime != null && !msgRcvTime.isEmpty()){
			try {
				// Example: with 3 days the offset is 3*24*3600*1000 = 259,200,000 ms, so a message
				// received at 1,000,000 expires once the clock passes 260,200,000.
				long time = Long.parseLong(msgRcvTime) + defaultExpiredDay*24*3600*1000L;
				if( time < new Date().getTime()){
					data.put("msgStat", "Fail");
					data.put("failReason", "Expired");
					LogUtils.debugFormat("Exec [CheckMessageExpireTimeJob],执行结果:{}",RESULT_EXPIRED);
					return RESULT_EXPIRED;
				}
				LogUtils.debugFormat("Exec [CheckMessageExpireTimeJob],执行结果:{}",RESULT_NOTEXPIRED);
				return RESULT_NOTEXPIRED;
			} catch (Exception e) {
				// A non-numeric msgRcvTime is only logged; control falls through to the NotExpired
				// return below.
				LogUtils.warn(e);
			}
		}
		LogUtils.debugFormat("Exec [CheckMessageExpireTimeJob],执行结果:{}",RESULT_NOTEXPIRED);
		return RESULT_NOTEXPIRED;
	}
}
