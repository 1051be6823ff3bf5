/*
 * Pushes values onto the head of one Redis list and resets the list's expiry on every push,
 * borrowing a pooled connection for each call and handing it back even when a command fails.
 */
package com.briverex.csmp.commons.redis.cluster;

import com.ws.commons.utils.JedisUtil;

import redis.clients.jedis.JedisCommands;

/**
 * A Redis list that expires ttl seconds after it was last fed.
 */
public class RedisClusterItem {

	private final JedisUtil m_jedis_util;

	private final String m_key;

	private final long m_ttl;

	public RedisClusterItem(JedisUtil jedis_util, String key, long ttl) {
		m_jedis_util = jedis_util;
		m_key = key;
		m_ttl = ttl;
	}

	public void push(String value) {
		JedisCommands jedis = m_jedis_util.getJedis();
		try {
			jedis.lpush(m_key, value);
			// The expiry is reset after each push, so the list lives m_ttl seconds from its latest
			// value rather than from its first.
			jedis.expire(m_key, (int) m_ttl);
		} finally {
			m_jedis_util.returnResource(jedis);
		}
	}
}
