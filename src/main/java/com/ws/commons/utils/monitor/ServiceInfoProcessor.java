/*
 * Records each distinct id seen in events into the Redis set MONITOR:<name>, writing on every
 * event; it buffers nothing, so flush and checkExpiredCacheMap do nothing.
 */
package com.ws.commons.utils.monitor;

import com.google.common.util.concurrent.AtomicLongMap;
import com.ws.commons.utils.JedisUtil;
import com.ws.log.LogUtils;

import java.util.Map;

import redis.clients.jedis.JedisCommands;

public class ServiceInfoProcessor implements IProcessor {
	private boolean switchOn = true;
	private String key;
	private String name;
	private JedisUtil jdsUtil;

	public ServiceInfoProcessor() {
	}

	public ServiceInfoProcessor(String name, String key, boolean switchOn, JedisUtil jdsUtil) {
		this.name = name;
		this.key = key;
		this.switchOn = switchOn;
		this.jdsUtil = jdsUtil;
	}

	@Override
	public void process(Map<String, Object> data) {
		String id = (String) data.get(key);
		// Events with a missing or empty id are skipped; a repeated id adds nothing because the
		// Redis set keeps one copy.
		if (!switchOn || id == null || id.length() <= 0) {
			return;
		}
		// A Redis error is logged at debug level and the id is not recorded; the connection is
		// returned either way.
		JedisCommands jc = jdsUtil.getJedis();
		try {
			jc.sadd(new StringBuilder("MONITOR:").append(name)
					.toString(), id);
		} catch (Exception e) {
			LogUtils.debugFormat("{}, {}, {}, {}", this.getClass()
					.getSimpleName(), this.getName(), "flush", e);
		} finally {
			jdsUtil.returnResource(jc);
		}
	}

	@Override
	public void setSwtichOn(boolean switchOn) {
		this.switchOn = switchOn;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void flush(JedisCommands jc) {
	}

	@Override
	public void checkExpiredCacheMap(
			DelayedItem<AtomicLongMap<String>> delayedItem) {
	}
}
