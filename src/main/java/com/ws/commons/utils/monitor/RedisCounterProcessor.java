/*
 * Keeps a Redis counter named MONITOR:<name> that events raise or lower at once, without
 * buffering, so flush and checkExpiredCacheMap do nothing.
 */
package com.ws.commons.utils.monitor;

import com.google.common.util.concurrent.AtomicLongMap;
import com.ws.commons.utils.JedisUtil;
import com.ws.log.LogUtils;

import java.util.Map;

import redis.clients.jedis.JedisCommands;

public class RedisCounterProcessor implements IProcessor {
	private boolean switchOn = true;
	private String key;
	private String name;
	private JedisUtil jdsUtil;


	public RedisCounterProcessor() {
	}

	public RedisCounterProcessor(String name, String key, boolean switchOn, JedisUtil jdsUtil) {
		this.name = name;
		this.key = key;
		this.switchOn = switchOn;
		this.jdsUtil = jdsUtil;
	}

	/**
	 * Borrows a Jedis connection per call and returns it in finally; a Redis error is logged at
	 * debug level and the change is lost.
	 */
	public void increase(long delta) {
		if (!switchOn) {
			return;
		}
		JedisCommands jc = jdsUtil.getJedis();
		try {
			jc.incrBy(getStorageKey(), delta);
		} catch (Exception e) {
			LogUtils.debugFormat("{}, {}, {}, {}", this.getClass()
					.getSimpleName(), this.getName(), "flush", e);
		} finally {
			jdsUtil.returnResource(jc);
		}
	}

	public void decrease(long delta) {
		increase(0-delta);
	}

	@Override
	public void process(Map<String, Object> data) {

		// The key field holds an action: add adds 1 and remove subtracts 1, matched ignoring case;
		// any other value is ignored.
		if (!switchOn || data.get(key) == null) {
			return;
		}
		String action = (String) data.get(key);
		if ("add".equalsIgnoreCase(action)) {
			increase(1);
		} else if ("remove".equalsIgnoreCase(action)) {
			decrease(1);
		}
	}

	@Override
	public void setSwtichOn(boolean switchOn) {
		this.switchOn = switchOn;
	}

	/**
	 * Example: name CACHE_MESSAGE_WAITING_ANSWER gives MONITOR:CACHE_MESSAGE_WAITING_ANSWER.
	 */
	public String getStorageKey() {
		StringBuffer sb = new StringBuffer();
		sb.append("MONITOR:").append(name);
		return sb.toString();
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
