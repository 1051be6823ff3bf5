/*
 * Counts disconnect events per connection type, user id and time window, and turns each count into
 * a JSON alert record pushed to the Redis list MONITOR:ALERT_LOG, which it shares with
 * SubmitAlertProcessor and trims to its newest 100 entries.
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

public class UserAlertProcessor extends AbstractCacheProcessor {
	private long keyInterval;
	private String key;
	private String alertType = "USER_OFFLINE";
	private String detail = "用户断开连接";
	private int length = 100;
	private String splitStr = "!@#";
	private String alertLogKey = "MONITOR:ALERT_LOG";

	public UserAlertProcessor() {
	}

	public UserAlertProcessor(String name, String key, long interval,
			boolean switchOn,
			DelayQueue<DelayedItem<AtomicLongMap<String>>> delayQueue) {
		super(name, interval, switchOn, delayQueue);
		this.key = key;
		keyInterval = interval;
	}

	/**
	 * Gives the end of the window holding current: current 7,200 with interval 5,000 returns
	 * 10,000.
	 */
	private long getTime(long current, long interval) {
		return current + interval - current % interval;
	}

	/**
	 * Splits the cache key of link type, id and window end back into its three fields, e.g.
	 * "A!@#u1!@#10000" gives ConnectType A, UserId u1, Time 10000.
	 */
	private String parserJson(String cacheKey, long count) {
		String[] strArray = cacheKey.split(splitStr);
		Map<String, String> map = new HashMap<String, String>();
		map.put("AlertType", alertType);
		map.put("ConnectType", strArray[0]);
		map.put("UserId", strArray[1]);
		map.put("Time", strArray[2]);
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
			// Counts only events that carry a linkType and whose status is Off, ignoring case; the
			// linkType becomes the first part of the cache key.
			if (data.get("linkType") == null
					|| !("Off".equalsIgnoreCase((String) data.get("status")))) {
				return;
			}
			long current = System.currentTimeMillis();
			String connectType = "NA";
			if ("linkType" != null) {
				connectType = (String) data.get("linkType");
			}
			StringBuffer sb = new StringBuffer();
			sb.append(connectType).append(splitStr).append(id)
					.append(splitStr).append(getTime(current, keyInterval));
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
		// Head push then trim to indexes 0..99 keeps only the 100 newest records in the shared
		// list.
		jc.lpush(entry.getKey(), (String) entry.getValue());
		jc.ltrim(entry.getKey(), 0, length - 1);
	}

}
