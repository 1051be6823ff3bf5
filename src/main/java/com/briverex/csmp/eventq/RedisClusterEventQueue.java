package com.briverex.csmp.eventq;

import com.alibaba.fastjson.JSON;
import com.briverex.csmp.commons.redis.cluster.RedisClusterItem;
import com.ws.cedf.event.Event;

/**
 * An event queue kept in a RedisClusterItem, a list that expires unless fed; events are added
 * through the item and taken from its list m_key as in RedisEventQueue. A subclass's init makes
 * the item.
 */
public abstract class RedisClusterEventQueue extends RedisEventQueue {

	protected RedisClusterItem m_queue;

	@Override
	public void add(Event event) {
		m_queue.push(JSON.toJSONString(event));
	}
}
