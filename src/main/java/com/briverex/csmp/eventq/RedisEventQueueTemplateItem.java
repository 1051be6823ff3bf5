/*
 * Sets up a Redis-backed event queue by copying the key, id and Redis helper from a config map
 * into inherited fields.
 */
package com.briverex.csmp.eventq;

import com.ws.commons.utils.JedisUtil;

import java.util.Map;

public class RedisEventQueueTemplateItem extends RedisEventQueue {
	@Override
	public void init(Map<String, Object> config) {
		// The casts throw ClassCastException if a config value has the wrong type.
		super.setId((String)config.get("id"));

		m_key = ((String) config.get("Key"));
		m_id = ((String)config.get("id"));
		m_jedis_util = (JedisUtil) config.get("redis");
	}
}
