/*
 * String-keyed maps are stored as JSON in one Redis hash, so every node sees the same entries.
 * When isExpiring holds, put also records a due time for the entry. start then runs a daemon timer
 * every 500 ms, and expire hands each due key to remove. remove's hdel result decides which caller
 * owns the entry before it is forwarded to the expire queue. init must run before start and before
 * any data call.
 */
package com.briverex.csmp.service;

import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import com.alibaba.fastjson.JSON;
import com.ws.cedf.event.EventUtils;
import com.ws.commons.utils.JedisUtil;
import com.ws.commons.utils.JedisUtilManager;
import com.ws.log.LogUtils;

import redis.clients.jedis.JedisCommands;

/**
 * A map storage in the Redis hash Key, values as JSON, shared by every node. With Interval (ms)
 * and ExpireQueue set, an entry not removed within the interval is removed and added to that
 * queue; the due times are kept in the sorted set Key:expire.
 */
public class RedisMapStorageService extends MapStorageService<String, Map<String, Object>> {

	private static final String PARAM_STORAGE = "Storage";
	private static final String PARAM_KEY = "Key";
	private static final String PARAM_INTERVAL = "Interval";
	private static final String PARAM_EXPIRE_QUEUE = "ExpireQueue";

	/** How often due entries are looked for, in ms. */
	private static final long CHECK_PERIOD = 500;

	private String m_key;

	private String m_expire_key;

	private long m_interval = 0;

	private String m_expire_queue;

	private JedisUtil m_jedis_util;

	private Timer m_timer;

	@Override
	public void init(Map<String, Object> config) {
		m_key = (String) config.get(PARAM_KEY);
		if (m_key == null || m_key.isEmpty()) {
			m_key = (String) config.get("id");
		}
		// The expire set sits beside the hash; for example, Key "session" gives "session:expire".
		m_expire_key = m_key + ":expire";
		String interval = (String) config.get(PARAM_INTERVAL);
		if (interval != null && !interval.isEmpty()) {
			// Interval is in milliseconds. A value that is not a number throws
			// NumberFormatException out of init.
			m_interval = Long.parseLong(interval);
		}
		m_expire_queue = (String) config.get(PARAM_EXPIRE_QUEUE);
		m_jedis_util = JedisUtilManager.getJedisUtilInstance((String) config.get(PARAM_STORAGE));
	}

	private boolean isExpiring() {
		// Both settings are needed. A positive Interval without an ExpireQueue writes no due times
		// and starts no timer.
		return m_interval > 0 && m_expire_queue != null && !m_expire_queue.isEmpty();
	}

	@Override
	public void start() {
		if (isExpiring()) {
			// The timer is a daemon, so it does not keep the JVM alive. It exists only when
			// expiring, which is why stop checks it for null.
			m_timer = new Timer(getClass().getSimpleName() + "-" + m_key, true);
			m_timer.schedule(new TimerTask() {
				@Override
				public void run() {
					expire();
				}
			}, CHECK_PERIOD, CHECK_PERIOD);
		}
	}

	@Override
	public void stop() {
		if (m_timer != null) {
			m_timer.cancel();
		}
	}

	@Override
	public Map<String, Object> put(String key, Map<String, Object> value) {
		JedisCommands jedis = m_jedis_util.getJedis();
		try {
			// The old value is read before the write so it can be returned; the two commands are
			// separate calls.
			String old = jedis.hget(m_key, key);
			jedis.hset(m_key, key, JSON.toJSONString(value));
			if (isExpiring()) {
				// zadd on an existing member replaces its score, so each put pushes the deadline
				// out again. A put at 1000 with Interval 30000 is due at 31000, and a second put
				// at 5000 moves it to 35000.
				jedis.zadd(m_expire_key, System.currentTimeMillis() + m_interval, key);
			}
			return toMap(old);
		} finally {
			m_jedis_util.returnResource(jedis);
		}
	}

	@Override
	public Map<String, Object> get(String key) {
		JedisCommands jedis = m_jedis_util.getJedis();
		try {
			return toMap(jedis.hget(m_key, key));
		} finally {
			m_jedis_util.returnResource(jedis);
		}
	}

	/**
	 * Returns the removed value, or null when another caller removed it first.
	 */
	@Override
	public Map<String, Object> remove(String key) {
		JedisCommands jedis = m_jedis_util.getJedis();
		try {
			String value = jedis.hget(m_key, key);
			// hdel returns the number of fields it deleted. A result of 0 means someone else
			// deleted the field after the hget, so only the caller whose hdel succeeds gets the
			// value.
			if (value == null || jedis.hdel(m_key, key) == 0) {
				return null;
			}
			// The due time is cleared as well, so an entry removed by hand is not later picked up
			// by expire.
			jedis.zrem(m_expire_key, key);
			return toMap(value);
		} finally {
			m_jedis_util.returnResource(jedis);
		}
	}

	@Override
	public boolean containsKey(String key) {
		JedisCommands jedis = m_jedis_util.getJedis();
		try {
			return jedis.hexists(m_key, key);
		} finally {
			m_jedis_util.returnResource(jedis);
		}
	}

	/**
	 * Moves the entries that are due into the expire queue.
	 */
	private void expire() {
		try {
			JedisCommands jedis = m_jedis_util.getJedis();
			Set<String> keys;
			try {
				// Scores are due times in milliseconds, so this range holds every entry whose
				// deadline has already passed.
				keys = jedis.zrangeByScore(m_expire_key, 0, System.currentTimeMillis());
			} finally {
				// The connection is returned before the loop because remove borrows its own
				// connection for each key.
				m_jedis_util.returnResource(jedis);
			}
			for (String key : keys) {
				// null means another node or thread removed the entry first, so each due entry
				// reaches the expire queue at most once.
				Map<String, Object> value = remove(key);
				if (value != null) {
					EventUtils.add(m_expire_queue, key, value);
				}
			}
		} catch (Exception e) {
			// Errors are logged and swallowed here because an uncaught exception would kill the
			// java.util.Timer thread and stop every later run.
			LogUtils.warn(getClass().getSimpleName() + "\texpire\t" + m_key, e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> toMap(String json) {
		return json == null ? null : JSON.parseObject(json, Map.class);
	}
}
