/*
 * Looks up the configuration of the storage named by the "Storage" parameter and merges it over a
 * copy of the parameters. It then passes the storage name on as "StorageName", which is the key
 * the parent init reads.
 */
package com.briverex.csmp.commons;

import com.bl.limit.SimpleRedisSpeedLimit;
import com.ws.cedf.config.ConfigUtils;

import java.util.HashMap;
import java.util.Map;

public class RedisSpeedLimit extends SimpleRedisSpeedLimit {

	private static final String PARAM_STORAGE = "Storage";

	@Override
	public void init(Map<String, Object> params) {

		Map<String, Object> config = new HashMap<>();

		config.putAll(params);

		String storag_config = (String) config.remove(PARAM_STORAGE);
		Map<String, Object> storageConfigMap = (Map<String, Object>) ConfigUtils.getConfig("Storage", storag_config);
		config.putAll(storageConfigMap);
		config.put("StorageName", storag_config);


		super.init(config);
	}

}
