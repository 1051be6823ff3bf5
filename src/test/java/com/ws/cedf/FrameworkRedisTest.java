/*
 * Checks three framework pieces against the shipped Redis settings: the ConfigUtils lookup of a
 * config by type and id, per-subqueue polling on a Redis event queue, and the JedisUtil lock. Keys
 * carry a nanoTime suffix so that runs never collide.
 */
package com.ws.cedf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.briverex.csmp.eventq.RedisEventQueueTemplate;
import com.ws.cedf.config.ConfigUtils;
import com.ws.cedf.event.Event;
import com.ws.cedf.event.EventUtils;
import com.ws.commons.utils.JedisUtil;
import com.ws.commons.utils.JedisUtilManager;

/**
 * Needs the Redis that conf/Storage/redis.xml names.
 */
public class FrameworkRedisTest {

	@Test
	public void configUtilsReadsTheShippedStorage() {
		// Values come back as strings ("6379", not a number), and an unknown id gives null rather
		// than throwing.
		Map<String, Object> config = ConfigUtils.getConfig("Storage", "redis");
		assertEquals("6379", config.get("Port"));
		assertEquals("", config.get("Password"));
		assertNull(ConfigUtils.getConfig("Storage", "missing"));
	}

	@Test
	public void eventComesBackFromItsSubQueueOnly() {
		String key = "TestQueue" + System.nanoTime();
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("id", key);
		config.put("Key", key);
		config.put("Storage", "redis");
		RedisEventQueueTemplate queue = new RedisEventQueueTemplate();
		queue.init(config);
		EventUtils.register(key, queue);

		Map<String, Object> data = new HashMap<String, Object>();
		data.put("msgId", "m1");
		// Adds event e1 under subqueue user1. Polling another subqueue, or with null, finds
		// nothing, so subqueues are kept apart. The second poll on user1 also gives null, so a
		// poll removes what it returns.
		EventUtils.add(key, "user1", "e1", data);
		assertNull(EventUtils.poll(key, "user2"));
		assertNull(EventUtils.poll(key, null));
		Event event = EventUtils.poll(key, "user1");
		assertEquals("e1", event.getId());
		assertEquals("m1", event.getData().get("msgId"));
		assertNull(EventUtils.poll(key, "user1"));
	}

	@Test
	public void lockIsGrabbedOnceUntilReleased() {
		JedisUtil jedis_util = JedisUtilManager.getJedisUtilInstance("redis");
		String key = "TestLock" + System.nanoTime();
		// Only the first grab succeeds; a second grab of the same key fails until release.
		assertTrue(jedis_util.grab(key, 5));
		assertFalse(jedis_util.grab(key, 5));
		jedis_util.release(key);
		assertTrue(jedis_util.grab(key, 5));
		// Released again so the key is not left held in Redis.
		jedis_util.release(key);
	}
}
