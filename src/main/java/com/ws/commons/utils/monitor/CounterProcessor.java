/*
 * Counts how often each value of one data field occurs per time bucket and adds the counts to
 * Redis counters. Cache keys take the form MONITOR:<name>_<id>_<formatted bucket end>. When a
 * batch expires, its entries are queued unchanged, and flush calls incrBy with each count before
 * resetting the key's TTL.
 */
package com.ws.commons.utils.monitor;

import com.google.common.util.concurrent.AtomicLongMap;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.DelayQueue;

import redis.clients.jedis.JedisCommands;

public class CounterProcessor extends AbstractCacheProcessor {
    // key的长度（毫秒）
    private long keyInterval = 60 * 60 * 1000;
    // key的超时间隔，超过此时间的key会被删除，单位（秒）
    private int expireInterval;
    // 要记录的key
    private String key;

    public CounterProcessor() {
        super();
    }

    /**
     * @param name        key的前缀
     * @param key         要记录的key
     * @param flushInterval 刷新间隔（毫秒）
     * @param keyInterval key的长度（毫秒）
     * @param expireInterval key的超时间隔，超过此时间的key会被删除，单位（秒）
     */
    public CounterProcessor(final String name, final String key, final long flushInterval, final long keyInterval,
                            final int expireInterval, final boolean switchOn,
                            final DelayQueue<DelayedItem<AtomicLongMap<String>>> delayQueue) {
        super(name, flushInterval, switchOn, delayQueue);
        this.key = key;
        this.keyInterval = keyInterval;
        this.expireInterval = expireInterval;
    }

    @Override
    void addWaitFlushCache(Map.Entry<String, Long> entry, ConcurrentLinkedQueue<Map.Entry<String, ?>> waitFlushCache) {
        waitFlushCache.add(entry);
    }

    @Override
    void flushWaitCacheEntry(JedisCommands jc, Map.Entry<String, ?> entry) {
        // incrBy adds rather than sets, so a bucket that spans several flush batches accumulates
        // across them; the TTL is renewed on every flush.
        jc.incrBy(entry.getKey(), (Long) entry.getValue());
        jc.expire(entry.getKey(), expireInterval);
    }

    @Override
    void addCurrentCache(Map<String, Object> data, AtomicLongMap<String> cache) {
        if (!getSwitchOn() || cache == null) {
            return;
        }
        if (key != null) {
            // Reports that lack the field, or carry an empty value, are not counted; a non-String
            // value throws ClassCastException to the caller.
            if (data.get(key) == null) {
                return;
            }
            String id = (String) data.get(key);
            if (id.length() <= 0) {
                return;
            }
            long current = System.currentTimeMillis();
            StringBuffer sb = new StringBuffer();
            sb.append(MonitorConst.TYPE_MONITORBASE).append(getName()).append("_").append(id).append("_")
                    .append(getTimeKey(current, keyInterval));
            cache.addAndGet(sb.toString(), 1);
        }
    }

}
