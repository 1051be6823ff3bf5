/*
 * Tests two Redis-backed storages. In the map storage, an entry left unremoved is sent to its
 * ExpireQueue after about the Interval. In the delay storage, a value reaches its Queue only once
 * its delay has passed. Each test makes a fresh, uniquely named queue with queue(), so that tests
 * and earlier runs never share Redis keys. Each storage is set up with init, then start, and is
 * stopped in finally so that no scheduler keeps running after a failure.
 */
package com.briverex.csmp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.briverex.csmp.eventq.RedisEventQueueTemplate;
import com.ws.cedf.event.Event;
import com.ws.cedf.event.EventUtils;

public class RedisStorageServiceTest {

	/**
	 * Reads the entries as alternating key/value pairs on top of Storage=redis; an odd number of
	 * entries throws ArrayIndexOutOfBoundsException at the last key.
	 */
	private static Map<String, Object> config(String... entries) {
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("Storage", "redis");
		for (int i = 0; i < entries.length; i += 2) {
			config.put(entries[i], entries[i + 1]);
		}
		return config;
	}

	private static String queue() {
		// The nanoTime suffix keeps this queue apart from anything earlier runs left in Redis.
		String id = "TestQueue" + System.nanoTime();
		RedisEventQueueTemplate queue = new RedisEventQueueTemplate();
		queue.init(config("id", id));
		// Registering under the id lets EventUtils.poll(id, ...) reach this queue, and lets a
		// storage name it by id in its config.
		EventUtils.register(id, queue);
		return id;
	}

	private static Map<String, Object> value(String msg_id) {
		Map<String, Object> value = new HashMap<String, Object>();
		value.put("msgId", msg_id);
		return value;
	}

	@Test
	public void unremovedEntryExpiresIntoItsQueue() throws Exception {
		String queue = queue();
		RedisMapStorageService storage = new RedisMapStorageService();
		storage.init(config("Key", "TestMap" + System.nanoTime(), "Interval", "300", "ExpireQueue", queue));
		storage.start();
		try {
			storage.put("kept", value("kept"));
			storage.put("removed", value("removed"));
			// The first remove hands back the stored map; the second gives null, so a removed
			// entry has nothing left to expire.
			assertEquals("removed", storage.remove("removed").get("msgId"));
			assertNull(storage.remove("removed"));
			// 1500 ms spans several 300 ms intervals, enough for "kept" to expire.
			Thread.sleep(1500);
			Event event = EventUtils.poll(queue, null);
			assertEquals("kept", event.getData().get("msgId"));
			// Only one event arrives: "removed" never expires.
			assertNull(EventUtils.poll(queue, null));
			// Expiry also takes the entry out of the map.
			assertNull(storage.get("kept"));
		} finally {
			storage.stop();
		}
	}

	@Test
	public void delayedValueIsEmittedOnlyWhenDue() throws Exception {
		String queue = queue();
		RedisExceedStorageService storage = new RedisExceedStorageService();
		storage.init(config("Key", "TestDelay" + System.nanoTime(), "Interval", "60000", "Queue", queue));
		storage.start();
		try {
			storage.add(value("soon"), 1200);
			storage.add(value("default"));
			// At about 700 ms neither value is due yet.
			Thread.sleep(700);
			assertNull(EventUtils.poll(queue, null));
			// At about 2000 ms, "soon" (1200 ms) is due; "default" is still held, so the delay
			// used when none is given is longer than this.
			Thread.sleep(1300);
			Event event = EventUtils.poll(queue, null);
			assertNotNull(event);
			assertEquals("soon", event.getData().get("msgId"));
			assertNull(EventUtils.poll(queue, null));
		} finally {
			storage.stop();
		}
	}
}
