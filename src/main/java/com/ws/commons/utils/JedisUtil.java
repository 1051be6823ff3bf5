package com.ws.commons.utils;

import java.io.Closeable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ws.log.LogUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisPubSub;

/**
 * One Redis server: pooled connections, a non-blocking lock, a shared clock and subscriptions.
 */
public class JedisUtil {

	public static final String PARAM_IP = "Ip";
	public static final String PARAM_PORT = "Port";
	public static final String PARAM_PASSWORD = "Password";

	private final JedisPool m_pool;

	/** Subscriber of each subscribed channel. */
	private final Map<String, JedisPubSub> m_subscribers = new ConcurrentHashMap<String, JedisPubSub>();

	/**
	 * Connects with the Ip, Port and Password of a Storage config.
	 */
	public JedisUtil(Map<String, Object> config) {
		JedisPoolConfig pool_config = new JedisPoolConfig();
		// Up to 500 connections with 50 kept idle. Each is tested on borrow, so a dropped
		// connection isn't handed out.
		pool_config.setMaxTotal(500);
		pool_config.setMaxIdle(50);
		pool_config.setTestOnBorrow(true);
		String password = (String) config.get(PARAM_PASSWORD);
		// Port must be a numeric string; a missing one throws NumberFormatException. 10000 is the
		// socket timeout in ms. An empty Password means none.
		m_pool = new JedisPool(pool_config, (String) config.get(PARAM_IP), Integer.parseInt((String) config.get(PARAM_PORT)),
				10000, password == null || password.isEmpty() ? null : password);
	}

	public JedisCommands getJedis() {
		return m_pool.getResource();
	}

	public void returnResource(JedisCommands jedis) {
		// Closing a pooled Jedis returns it to the pool. Other JedisCommands are left open.
		if (jedis instanceof Closeable) {
			try {
				((Closeable) jedis).close();
			} catch (Exception e) {
				LogUtils.warn(e);
			}
		}
	}

	/**
	 * The Redis server's time in microseconds, a clock shared by every node.
	 */
	public long getMicroTime() {
		Jedis jedis = m_pool.getResource();
		try {
			List<String> time = jedis.time();
			// TIME answers seconds and microseconds. Example: 12 and 250 give 12000250.
			return Long.parseLong(time.get(0)) * 1000000L + Long.parseLong(time.get(1));
		} finally {
			jedis.close();
		}
	}

	/**
	 * Takes the lock named key for expire seconds unless another holds it; does not wait.
	 */
	public boolean grab(String key, int expire) {
		Jedis jedis = m_pool.getResource();
		try {
			// SET with NX and EX sets the key only when absent and with its expiry, in one step. A
			// holder that dies frees the lock after expire seconds.
			return "OK".equals(jedis.set(key, String.valueOf(System.currentTimeMillis()), "NX", "EX", expire));
		} finally {
			jedis.close();
		}
	}

	public void release(String key) {
		Jedis jedis = m_pool.getResource();
		try {
			// Deletes the key whoever set it, so it also ends a lock another holder took after
			// this one's expired.
			jedis.del(key);
		} finally {
			jedis.close();
		}
	}

	/**
	 * Subscribes to the channels on a thread of its own and returns at once.
	 */
	public void sub(final JedisPubSub subscriber, final String... channels) {
		for (String channel : channels) {
			// A later sub for the same channel replaces the entry. The earlier thread's loop then
			// ends once its subscribe returns.
			m_subscribers.put(channel, subscriber);
		}
		Thread thread = new Thread("JedisUtil-sub-" + String.join(",", channels)) {
			@Override
			public void run() {
				// Resubscribes after a dropped connection as long as this subscriber is still the
				// one recorded for the first channel.
				while (m_subscribers.get(channels[0]) == subscriber) {
					try (Jedis connection = m_pool.getResource()) {
						// Blocks until all channels are unsubscribed or the connection fails.
						connection.subscribe(subscriber, channels);
					} catch (Exception e) {
						LogUtils.warnFormat("{}\t{}\t{}", "JedisUtil", "sub", String.join(",", channels), e);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ie) {
							return;
						}
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Ends the subscriptions of the channels; an unknown channel is ignored.
	 */
	public void unSub(String... channels) {
		for (String channel : channels) {
			JedisPubSub subscriber = m_subscribers.remove(channel);
			if (subscriber != null && subscriber.isSubscribed()) {
				try {
					// Makes the blocked subscribe return. The loop then finds no entry and stops.
					subscriber.unsubscribe(channel);
				} catch (Exception e) {
					LogUtils.warn(e);
				}
			}
		}
	}
}
