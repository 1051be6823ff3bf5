/*
 * Counts calls per key in Redis over a cycle given in seconds. Once the count passes the maximum,
 * it reports how many microseconds the caller must wait. limit returns Long.MIN_VALUE while the
 * key is under its limit and a wait otherwise. checkSpeedLimit turns that result into a boolean,
 * and blockSpeedLimit sleeps until the wait ends. Recovery times are kept locally, so calls made
 * during a known wait skip Redis.
 */
package com.bl.limit;

import com.ws.commons.utils.JedisUtil;
import com.ws.commons.utils.JedisUtilManager;
import com.ws.log.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.JedisCommands;

public class SimpleRedisSpeedLimit implements ISpeedLimit {

	public static final String PARAM_BASE_KEY = "BaseKey";

	JedisUtil m_ju;

	String m_base_key;

	@Override
	public void init(Map<String, Object> params) {
		m_ju = JedisUtilManager.getJedisUtilInstance((String) params.get("StorageName"));
		m_base_key = (String) params.get(PARAM_BASE_KEY);
	}

	Map<String, Long> recovery_time_map = new ConcurrentHashMap<>();

	private long limit(String key, long cycle, long max_count) {
		long time_dif = Long.MIN_VALUE;
		if (max_count < 1) {
			return time_dif;
		}
		Long recovery_time = recovery_time_map.get(key);
		long local_time = getNowMicroTime();
		if (recovery_time == null || recovery_time <= local_time) {
			// 首先认为生效时间已经过期
			JedisCommands jedis = null;
			try {
				jedis = m_ju.getJedis();
				String dest_key = getKey(key);

				long count = jedis.incr(dest_key);
				if (count == 1) { // 第一次累加
					// The counter expires after cycle seconds, which starts a new window. The
					// begin time stored here is what later wait calculations subtract.
					jedis.expire(dest_key, (int) cycle);
					String value = String.valueOf(m_ju.getMicroTime());
					jedis.set(getSpeedLimitBeginTimeKey(key), value);
				} else if (count > max_count) { // 大于最大访问次数
					String begin_str = jedis.get(getSpeedLimitBeginTimeKey(key));
					long now = m_ju.getMicroTime();

					// Example: a cycle of 10 with a begin time 4 s ago gives 10,000,000 −
					// 4,000,000 = 6,000,000 µs left.
					time_dif = cycle * 1000000 - (now - Long.parseLong(begin_str));

					if (time_dif > 0) {
						recovery_time_map.put(key, getNowMicroTime() + time_dif);
					}
				}
			} catch (NumberFormatException e) {
				// Long.parseLong(null) throws NumberFormatException when the begin-time key is
				// missing. The call then counts as not limited.
				LogUtils.warn(e);
			} finally {
				m_ju.returnResource(jedis);
			}
		} else {
			time_dif = recovery_time - local_time;
		}

		// Math.abs(Long.MIN_VALUE) is still Long.MIN_VALUE, so the not-limited marker survives
		// this step.
		return Math.abs(time_dif);
	}

	@Override
	public void blockSpeedLimit(String key, long cycle, long max_count) throws InterruptedException {
		long sleep_time;
		while ((sleep_time = limit(key, cycle, max_count)) != Long.MIN_VALUE) {
			Thread.sleep(sleep_time / 1000);
		}
	}

	private String getKey(String key) {
		return new StringBuffer(m_base_key).append("_").append(key).toString();
	}

	private String getSpeedLimitBeginTimeKey(String key) {
		return new StringBuffer(m_base_key).append("_").append("BeginTime").append("_").append(key).toString();
	}

	@Override
	public boolean checkSpeedLimit(String key, long cycle, long max_count) {

		if (limit(key, cycle, max_count) != Long.MIN_VALUE) {
			return true;
		}

		return false;
	}

	private static final long getNowMicroTime() {
		return System.currentTimeMillis() * 1000;
	}

}
