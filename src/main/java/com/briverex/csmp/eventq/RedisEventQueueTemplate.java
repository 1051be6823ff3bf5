/*
 * Each event is routed to a queue for its code, and that queue is made by reflection from a class
 * name and cached for the life of the template. A new queue gets a small config with the template
 * id, its own key and the pool. It is initialised and started before it is cached, so every queue
 * a caller receives is already running.
 */
package com.briverex.csmp.eventq;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ws.cedf.event.Event;
import com.ws.cedf.event.IEventQueue;
import com.ws.cedf.event.IEventQueueTemplate;
import com.ws.commons.utils.JedisUtil;
import com.ws.commons.utils.JedisUtilManager;
import com.ws.commons.utils.ReflectUtils;

/**
 * One Redis queue per code, made on first use from ItemClass with the key "Key:code", or "Key"
 * for no code.
 */
public class RedisEventQueueTemplate implements IEventQueueTemplate {

	private static final String PARAM_KEY = "Key";
	private static final String PARAM_STORAGE = "Storage";
	private static final String PARAM_ITEM_CLASS = "ItemClass";

	private String m_id;

	private String m_key;

	private String m_item_class;

	private JedisUtil m_jedis_util;

	private final Map<String, IEventQueue> m_items = new ConcurrentHashMap<String, IEventQueue>();

	@Override
	public void init(Map<String, Object> config) {
		m_id = (String) config.get("id");
		m_key = (String) config.get(PARAM_KEY);
		if (m_key == null || m_key.isEmpty()) {
			// Without a Key setting, the id becomes the key prefix. For example, id "mo" with code
			// "42" gives the key "mo:42".
			m_key = m_id;
		}
		m_item_class = (String) config.get(PARAM_ITEM_CLASS);
		if (m_item_class == null || m_item_class.isEmpty()) {
			m_item_class = RedisEventQueueTemplateItem.class.getName();
		}
		m_jedis_util = JedisUtilManager.getJedisUtilInstance((String) config.get(PARAM_STORAGE));
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	@Override
	public void add(String code, Event event) {
		getEventQueue(code).add(event);
	}

	@Override
	public IEventQueue getEventQueue(String code) {
		// ConcurrentHashMap refuses null keys, so a null code is cached under "". A null code then
		// gets the bare prefix as its Redis key.
		String name = code == null ? "" : code;
		IEventQueue item = m_items.get(name);
		if (item == null) {
			// This is double-checked creation. The lock-free get serves the usual case, and the
			// second get under the lock stops two threads from creating and starting two queues
			// for one code.
			synchronized (m_items) {
				item = m_items.get(name);
				if (item == null) {
					try {
						item = (IEventQueue) ReflectUtils.newObject(m_item_class);
					} catch (Exception e) {
						// A reflection failure surfaces as an unchecked exception and nothing is
						// cached, so the next call for the code tries again.
						throw new RuntimeException(e);
					}
					Map<String, Object> config = new HashMap<String, Object>();
					config.put("id", m_id);
					config.put("Key", code == null ? m_key : m_key + ":" + code);
					config.put("redis", m_jedis_util);
					item.init(config);
					item.start();
					// The queue is cached only after init and start, so a reader on the lock-free
					// path never gets a half-prepared queue.
					m_items.put(name, item);
				}
			}
		}
		return item;
	}
}
