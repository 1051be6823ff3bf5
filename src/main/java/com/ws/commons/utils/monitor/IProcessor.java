/*
 * Contract for monitoring processors: process takes incoming data, checkExpiredCacheMap rotates
 * the batch when a delayed item expires, and flush writes pending entries through JedisCommands.
 */
package com.ws.commons.utils.monitor;

import com.google.common.util.concurrent.AtomicLongMap;

import java.util.Map;

import redis.clients.jedis.JedisCommands;

public interface IProcessor {
    public void process(final Map<String, Object> data);

    public String getName();

    public void setSwtichOn(final boolean switchOn);

    public void flush(final JedisCommands jedisCommands);

    public void checkExpiredCacheMap(final DelayedItem<AtomicLongMap<String>> delayedItem);
}
