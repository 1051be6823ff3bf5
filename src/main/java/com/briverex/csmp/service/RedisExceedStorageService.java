package com.briverex.csmp.service;

import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.ws.cedf.event.EventUtils;
import com.ws.commons.utils.JedisUtil;
import com.ws.commons.utils.JedisUtilManager;
import com.ws.log.LogUtils;

import redis.clients.jedis.JedisCommands;

/**
 * A delay storage in Redis, shared by every node: each value waits until it is due (Interval ms
 * by default) and is then handed to the registered handler, or added to Queue. Values are kept
 * in the hash Key:data, their due times in the sorted set Key.
 */
public class RedisExceedStorageService extends ExceeStorageService<Map<String, Object>> {

	private static final String PARAM_STORAGE = "Storage";
	private static final String PARAM_KEY = "Key";
	private static final String PARAM_INTERVAL = "Interval";
	private static final String PARAM_QUEUE = "Queue";

	/** How often due values are looked for, in ms. */
	private static final long CHECK_PERIOD = 500;

	private String m_key;

	private String m_data_key;

	private long m_interval = 0;

	private String m_queue;

	private JedisUtil m_jedis_util;

	private IHandler<Map<String, Object>> m_handler;

	private Timer m_timer;

	@Override
	public void init(Map<String, Object> config) {
		m_key = (String) config.get(PARAM_KEY);
		if (m_key == null || m_key.isEmpty()) {
			m_key = (String) config.get("id");
		}
		m_data_key = m_key + ":data";
		// Interval is in ms; a value that isn't a number makes init throw NumberFormatException.
		String interval = (String) config.get(PARAM_INTERVAL);
		if (interval != null && !interval.isEmpty()) {
			m_interval = Long.parseLong(interval);
		}
		m_queue = (String) config.get(PARAM_QUEUE);
		m_jedis_util = JedisUtilManager.getJedisUtilInstance((String) config.get(PARAM_STORAGE));
	}

	@Override
	public void start() {
		// Daemon timer, so it never keeps the JVM alive; the key in its name tells the threads
		// apart.
		m_timer = new Timer(getClass().getSimpleName() + "-" + m_key, true);
		m_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				emit();
			}
		}, CHECK_PERIOD, CHECK_PERIOD);
	}

	@Override
	public void stop() {
		if (m_timer != null) {
			m_timer.cancel();
		}
	}

	@Override
	public void setDefaultInterval(long interval) {
		m_interval = interval;
	}

	@Override
	public void regHandler(IHandler<Map<String, Object>> handler) {
		m_handler = handler;
	}

	@Override
	public String add(Map<String, Object> value) {
		return add(value, m_interval);
	}

	/**
	 * Keeps the value for interval milliseconds; returns its key.
	 */
	@Override
	public String add(Map<String, Object> value, long interval) {
		String key = UUID.randomUUID().toString();
		JedisCommands jedis = m_jedis_util.getJedis();
		try {
			jedis.hset(m_data_key, key, JSON.toJSONString(value));
			// The data goes in before the due time. Scores are epoch ms: now 1,000,000 and
			// interval 3,000 give 1,003,000, handed on 3 to about 3.5 s later.
			jedis.zadd(m_key, System.currentTimeMillis() + interval, key);
		} finally {
			m_jedis_util.returnResource(jedis);
		}
		return key;
	}

	@Override
	public boolean remove(String key, Map<String, Object> value) {
		JedisCommands jedis = m_jedis_util.getJedis();
		try {
			// hdel runs only if this call took the key out of the set, so false also means it was
			// already emitted or removed.
			return jedis.zrem(m_key, key) > 0 && jedis.hdel(m_data_key, key) > 0;
		} finally {
			m_jedis_util.returnResource(jedis);
		}
	}

	/**
	 * Hands on the values that are due; a value is taken by one node only.
	 */
	@SuppressWarnings("unchecked")
	private void emit() {
		try {
			JedisCommands jedis = m_jedis_util.getJedis();
			try {
				Set<String> keys = jedis.zrangeByScore(m_key, 0, System.currentTimeMillis());
				for (String key : keys) {
					// zrem returns 0 when another node or remove() took the key first; this keeps
					// each value to one node.
					if (jedis.zrem(m_key, key) == 0) {
						continue;
					}
					String json = jedis.hget(m_data_key, key);
					// Deleted before handling, so a value is handed on at most once; a failure
					// past here does not bring it back.
					jedis.hdel(m_data_key, key);
					if (json == null) {
						continue;
					}
					Map<String, Object> value = JSON.parseObject(json, Map.class);
					// With no handler, or when it returns false, the value goes to Queue under its
					// key.
					if (m_handler == null || !m_handler.handle(value)) {
						EventUtils.add(m_queue, key, value);
					}
				}
			} finally {
				m_jedis_util.returnResource(jedis);
			}
		} catch (Exception e) {
			// Caught so the Timer thread lives; an exception out of run would cancel the Timer and
			// stop all later checks.
			LogUtils.warn(getClass().getSimpleName() + "\temit\t" + m_key, e);
		}
	}
}
