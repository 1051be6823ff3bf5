/*
 * Sets up a Redis cluster–backed event queue from a config map, filling the inherited key, id and
 * Redis helper fields and then building the queue item from that helper and key.
 */
package com.briverex.csmp.eventq;

import com.briverex.csmp.commons.redis.cluster.RedisClusterItem;
import com.ws.commons.utils.JedisUtil;

import java.util.Map;

public class RedisClusterEventQueueTemplateItem extends RedisClusterEventQueue {
    @Override
    public void init(Map<String, Object> config) {
        // The id is both passed to setId and stored in m_id. Each config value is cast, so a value
        // of the wrong type throws ClassCastException.
        super.setId((String) config.get("id"));

        m_key = ((String) config.get("Key"));
        m_id = ((String) config.get("id"));
        m_jedis_util = ((JedisUtil) config.get("redis"));
        // Built last because it needs m_jedis_util and m_key already assigned; the third argument
        // is the fixed value 300 (5 * 60).
        m_queue = new RedisClusterItem(m_jedis_util, m_key, 5 * 60l);
    }
}
