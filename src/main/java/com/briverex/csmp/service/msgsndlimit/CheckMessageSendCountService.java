/*
 * Decides whether a message send may go ahead by picking a limit strategy by type and running it
 * against the Redis-backed storage that init wires up. init must run first: it resolves the
 * Storage config, takes the JedisUtil for it and reads BaseKey, failing fast if any of these is
 * missing. check then copies the caller's data, adds the base key and the fee count, and hands the
 * merged map to the strategy.
 */
package com.briverex.csmp.service.msgsndlimit;

import com.briverex.csmp.service.ICheckMessageSendCountService;
import com.ws.cedf.config.ConfigUtils;
import com.ws.cedf.service.IService;
import com.ws.commons.utils.JedisUtil;
import com.ws.commons.utils.JedisUtilManager;

import java.util.HashMap;
import java.util.Map;

public class CheckMessageSendCountService implements IService, ICheckMessageSendCountService {
    static final String PARAM_BASE_KEY = "BaseKey";
    static final String KEY_SEPARATOR = "_";
    JedisUtil m_jedis_util = null;
    String m_base_key = "";

    @Override
    public void init(Map<String, Object> config) {
        if (config == null || config.isEmpty()) {
            throw new RuntimeException("CheckMessageSendCountService config is null");
        }
        Map<String, Object> storage_config = (Map<String, Object>) ConfigUtils.getConfig("Storage",
                (String) config.get("Storage"));
        if (storage_config == null || storage_config.isEmpty()) {
            throw new RuntimeException("CheckMessageSendCountService config <Storage> is null");
        }
        m_jedis_util = JedisUtilManager.getJedisUtilInstance((String) config.get("Storage"));
        m_base_key = (String) config.get(PARAM_BASE_KEY);
        if (m_base_key == null || m_base_key.isEmpty()) {
            throw new RuntimeException("CheckMessageSendCountService <BaseKey> config is null");
        }

    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public boolean check(String type, Map<String, Object> data, String feeCount) {
        IStrategy strategy = StrategyManager.getStrategy(type);
        // Copies data so adding BaseKey and feeCount never changes the caller's map; these two
        // keys overwrite any same-named entries from data.
        Map<String, Object> params = new HashMap<>();
        params.putAll(data);
        params.put(PARAM_BASE_KEY, m_base_key);
        params.put("feeCount", feeCount);
        return strategy.check(m_jedis_util, params);
    }
}
