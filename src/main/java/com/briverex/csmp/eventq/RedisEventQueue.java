/*
 * Events are kept as JSON in a single Redis list, and add and the take methods work at opposite
 * ends, so events leave in the order they came. init must run before any other call because it
 * sets the key and picks the connection pool by the Storage name. start and stop do nothing. Each
 * operation borrows a connection and returns it in a finally block.
 */
package com.briverex.csmp.eventq;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.ws.cedf.event.Event;
import com.ws.cedf.event.IEventQueue;
import com.ws.commons.utils.JedisUtil;
import com.ws.commons.utils.JedisUtilManager;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCommands;

/**
 * An event queue kept in the Redis list m_key, events as JSON; add pushes at the head, take and
 * poll pop from the tail.
 */
public class RedisEventQueue implements IEventQueue {

	private static final String PARAM_KEY = "Key";
	private static final String PARAM_STORAGE = "Storage";

	protected String m_id;

	protected String m_key;

	protected JedisUtil m_jedis_util;

	public void setId(String id) {
		m_id = id;
	}

	@Override
	public void init(Map<String, Object> config) {
		m_id = (String) config.get("id");
		m_key = (String) config.get(PARAM_KEY);
		m_jedis_util = JedisUtilManager.getJedisUtilInstance((String) config.get(PARAM_STORAGE));
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	@Override
	public void add(Event event) {
		JedisCommands jedis = m_jedis_util.getJedis();
		try {
			jedis.lpush(m_key, JSON.toJSONString(event));
		} finally {
			m_jedis_util.returnResource(jedis);
		}
	}

	/**
	 * Waits up to timeout seconds for an event; null when none came.
	 */
	@Override
	public Event take(int timeout) throws InterruptedException {
		JedisCommands jedis = m_jedis_util.getJedis();
		try {
			// brpop is called on the concrete Jedis type. Its reply is the list name followed by
			// the value, so the JSON is element 1, and a null reply means the wait timed out. In
			// Redis a timeout of 0 blocks without limit.
			List<String> result = ((Jedis) jedis).brpop(timeout, m_key);
			return result == null || result.size() < 2 ? null : toEvent(result.get(1));
		} finally {
			m_jedis_util.returnResource(jedis);
		}
	}

	@Override
	public Event poll() {
		JedisCommands jedis = m_jedis_util.getJedis();
		try {
			return toEvent(jedis.rpop(m_key));
		} finally {
			m_jedis_util.returnResource(jedis);
		}
	}

	protected static Event toEvent(String json) {
		// An empty list gives a null string from rpop, and that becomes a null event before it can
		// reach the parser.
		return json == null ? null : JSON.parseObject(json, Event.class);
	}
}
