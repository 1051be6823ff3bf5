/*
 * Counts, per gateway id and time window, the events whose failReason matches the over-speed code,
 * and turns each count into a JSON alert record pushed to the Redis list MONITOR:ALERT_LOG, which
 * is trimmed to its newest 100 entries.
 */
package com.ws.commons.utils.monitor;

import com.alibaba.fastjson.JSON;
import com.google.common.util.concurrent.AtomicLongMap;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.DelayQueue;

import redis.clients.jedis.JedisCommands;

public class SubmitAlertProcessor extends AbstractCacheProcessor {
	private long keyInterval;
	private String key;
	private String alertType = "GW_OVERSPEED";
	private String detail = "网关反馈 提交速度过快";
	private String overSpeedCode = "提交速度过快";
	private int length = 100;
	private String splitStr = "!@#";
	private String alertLogKey = "MONITOR:ALERT_LOG";

	public SubmitAlertProcessor() {
	}

	public SubmitAlertProcessor(String name, String key, long interval,
			boolean switchOn,
			DelayQueue<DelayedItem<AtomicLongMap<String>>> delayQueue) {
		super(name, interval, switchOn, delayQueue);
		this.key = key;
		keyInterval = interval;
	}

	/**
	 * Rounds up to the end of the current window: current 12,300 with interval 5,000 gives 15,000,
	 * and a current of exactly 10,000 gives 15,000, the next boundary.
	 */
	private long getTime(long current, long interval) {
		return current + interval - current % interval;
	}

	/**
	 * The cache key is id, splitStr, window end; split treats splitStr as a regex, but its
	 * characters have no special meaning there, so "g1!@#15000" yields g1 and 15000.
	 */
	private String parserJson(String cacheKey, long count) {
		String[] strArray = cacheKey.split(splitStr);
		Map<String, String> map = new HashMap<String, String>();
		map.put("AlertType", alertType);
		map.put("GatewayServiceId", strArray[0]);
		map.put("Time", strArray[1]);
		map.put("Interval", String.valueOf(keyInterval));
		map.put("AlertTimes", String.valueOf(count));
		map.put("Detail", detail);
		return JSON.toJSONString(map);
	}

	@Override
	void addCurrentCache(Map<String, Object> data, AtomicLongMap<String> cache) {
		if (!getSwitchOn() || cache == null) {
			return;
		}
		if (key != null) {
			if (data.get(key) == null) {
				return;
			}
			String id = (String) data.get(key);
			if (id.length() <= 0) {
				return;
			}
			// Only events whose failReason equals overSpeedCode, ignoring case, are counted; all
			// others return here.
			if (data.get("failReason") == null
					|| !overSpeedCode.equalsIgnoreCase((String) data
							.get("failReason"))) {
				return;
			}
			long current = System.currentTimeMillis();
			StringBuffer sb = new StringBuffer();
			sb.append(id).append(splitStr)
					.append(getTime(current, keyInterval));
			cache.addAndGet(sb.toString(), 1);
		}
	}

	@Override
	void addWaitFlushCache(Map.Entry<String, Long> entry,
			ConcurrentLinkedQueue<Map.Entry<String, ?>> waitFlushCache) {
		waitFlushCache.add(new AbstractMap.SimpleEntry<String, String>(alertLogKey,
				parserJson(entry.getKey(), entry.getValue())));
	}

	@Override
	void flushWaitCacheEntry(JedisCommands jc, Map.Entry<String, ?> entry) {
		// Pushing to the head then trimming to 0..length-1 keeps the 100 newest records.
		jc.lpush(entry.getKey(), (String) entry.getValue());
		jc.ltrim(entry.getKey(), 0, length - 1);
	}

}
