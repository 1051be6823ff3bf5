/*
 * Base class for processors that gather data into an in-memory AtomicLongMap and move it into
 * Redis in batches. The constructor creates the map and registers it on the shared DelayQueue with
 * a deadline flushInterval milliseconds ahead. When an expired DelayedItem is passed to
 * checkExpiredCacheMap, a fresh map is swapped in and registered. Each entry of the old map is
 * then handed to the subclass's addWaitFlushCache. flush later drains that wait queue through
 * flushWaitCacheEntry, while process keeps writing into whichever map is current.
 */
package com.ws.commons.utils.monitor;

import com.google.common.util.concurrent.AtomicLongMap;
import com.ws.log.LogUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.JedisCommands;

public abstract class AbstractCacheProcessor implements IProcessor {
    private String name;
    // 缓存的Map
    private AtomicLongMap<String> cacheMap;
    // 刷新间隔（毫秒）
    private long flushInterval = 5 * 1000;
    private boolean switchOn = true;
    // 过期Key的延时队列
    private DelayQueue<DelayedItem<AtomicLongMap<String>>> delayedKeyQueue;
    // 记录需要刷新到缓存的数据
    private ConcurrentLinkedQueue<Map.Entry<String, ?>> waitFlushCache;

    public AbstractCacheProcessor() {

    }

    public AbstractCacheProcessor(final String name, final long flushInterval,
                                  final boolean switchOn,
                                  final DelayQueue<DelayedItem<AtomicLongMap<String>>> delayQueue) {
        this.flushInterval = flushInterval;
        this.name = name;
        this.switchOn = switchOn;
        this.delayedKeyQueue = delayQueue;
        if (this.switchOn && (this.cacheMap == null)) {
            waitFlushCache = new ConcurrentLinkedQueue<Map.Entry<String, ?>>();
            // 缓存Map
            cacheMap = AtomicLongMap.create();
            setCacheDelayed(cacheMap);
        }
    }

    @Override
    public void setSwtichOn(final boolean switchOn) {
        // Only changes the flag that subclasses check in addCurrentCache; it creates no map or
        // queue if they were not built in the constructor.
        this.switchOn = switchOn;
    }

    String getTimeKey(final long current, final long interval) {
        // Rounds up to the next interval boundary, strictly after current: current 5,000 with
        // interval 3,000 gives 8,000 - 2,000 = 6,000, and an aligned current of 6,000 gives 9,000;
        // an interval of 0 throws ArithmeticException.
        long timeKey = (current + interval) - (current % interval);
        Date date = new Date(timeKey);
        try {
            return DateUtil.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void checkExpiredCacheMap(final DelayedItem<AtomicLongMap<String>> delayedItem) {
        try {
            // The new map is installed before the old entries are queued, so data arriving during
            // the drain lands in the next batch. A null item still rotates the map.
            cacheMap = AtomicLongMap.create();
            setCacheDelayed(cacheMap);
            if (delayedItem != null) {
                for (Map.Entry<String, Long> e : delayedItem.getT().asMap()
                        .entrySet()) {
                    addWaitFlushCache(e, waitFlushCache);
                }
            }
        } catch (Exception e) {
            LogUtils.debugFormat("{}, {}, {}", this.getClass().getSimpleName(), getName(), "change expired cache", e);
        }
    }

    /**
     * 设置包含key的延时队列
     */
    private void setCacheDelayed(final AtomicLongMap<String> cache) {
        long nanoTime = System.nanoTime();
        if (delayedKeyQueue != null) {
            DelayedItem<AtomicLongMap<String>> di = new DelayedItem<AtomicLongMap<String>>(cache, nanoTime
                    + TimeUnit.NANOSECONDS.convert(
                    flushInterval * 1000 * 1000, TimeUnit.NANOSECONDS));
            // Tags the item with this processor's name, which is the only link back from the
            // shared queue to this processor.
            di.setPsKey(name);
            delayedKeyQueue.add(di);
        } else {
            throw new NullPointerException("NO DELAYED QUEUE FOUND");
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean getSwitchOn() {
        return switchOn;
    }

    @Override
    public void flush(final JedisCommands jc) {
        // Each entry is removed before it is written and a failed write is only logged, so failed
        // entries are dropped rather than retried.
        while (!waitFlushCache.isEmpty()) {
            Map.Entry<String, ?> entry = waitFlushCache.poll();
            try {
                flushWaitCacheEntry(jc, entry);
            } catch (Exception e) {
                LogUtils.debugFormat("{}, {}, {}", this.getClass().getSimpleName(), getName(), "flush", e);
            }

        }
    }

    @Override
    public void process(final Map<String, Object> data) {
        addCurrentCache(data, cacheMap);
    }

    abstract void addWaitFlushCache(Map.Entry<String, Long> entry, ConcurrentLinkedQueue<Map.Entry<String, ?>> waitFlushCache);

    abstract void flushWaitCacheEntry(JedisCommands jc, Map.Entry<String, ?> entry);

    abstract void addCurrentCache(Map<String, Object> data, AtomicLongMap<String> cache);
}
