/*
 * Caches one JedisUtil, and so one connection pool, per Storage config name, built on first use
 * from ConfigUtils. Entries are never removed.
 */
package com.ws.commons.utils;

import java.util.HashMap;
import java.util.Map;

import com.ws.cedf.config.ConfigUtils;

/**
 * One JedisUtil per Storage config name.
 */
public class JedisUtilManager {

	private static final Map<String, JedisUtil> m_instances = new HashMap<String, JedisUtil>();

	/**
	 * The JedisUtil of ConfigUtils.getConfig("Storage", storage_name), made on first use.
	 */
	public static synchronized JedisUtil getJedisUtilInstance(String storage_name) {
		// The synchronized method guards the plain HashMap and builds only one pool per name even
		// when callers race.
		JedisUtil jedis_util = m_instances.get(storage_name);
		if (jedis_util == null) {
			Map<String, Object> config = ConfigUtils.getConfig("Storage", storage_name);
			// A missing config throws without caching anything, so a later call looks it up again.
			if (config == null || config.isEmpty()) {
				throw new RuntimeException("Storage config " + storage_name + " is missing");
			}
			jedis_util = new JedisUtil(config);
			m_instances.put(storage_name, jedis_util);
		}
		return jedis_util;
	}
}
