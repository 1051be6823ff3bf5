package com.briverex.csmp.eventq;

import com.alibaba.fastjson.JSON;
import com.briverex.csmp.commons.redis.cluster.RedisClusterItem;
import com.ws.cedf.event.Event;

/**
 * An event queue kept in a RedisClusterItem, a list that expires unless fed.
 */
public class RedisClusterEventQueue extends RedisEventQueue {

	protected RedisClusterItem m_queue;

	@Override
	public void add(Event event) {
		m_queue.push(JSON.toJSONString(event));
	}

	@Override
	public Event take(int timeout) throws InterruptedException {
		return toEvent(m_queue.take(timeout));
	}

	@Override
	public Event poll() {
		return toEvent(m_queue.poll());
	}
}
