/*
 * Counts "Off" status reports per gateway id per time bucket. When a batch expires, each count
 * becomes a JSON alert record pushed onto the Redis list MONITOR:ALERT_LOG. The list is trimmed so
 * that it keeps only the newest 100 records. The same interval value serves as both the flush
 * interval and the bucket length.
 */
package com.ws.commons.utils.monitor;

import com.alibaba.fastjson.JSON;
import com.google.common.util.concurrent.AtomicLongMap;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.DelayQueue;

import redis.clients.jedis.JedisCommands;

public class GatewayAlertProcessor extends AbstractCacheProcessor {
    // key的长度（毫秒）
    private long keyInterval;
    // 要记录的key
    private String key;

    private String alertType = "GW_OFFLINE";
    private String detail = "GW_OFFLINE";
    private int length = 100;
    /**
     * split treats this as a regex, but it holds no metacharacters, so it matches literally; an id
     * containing it would shift the fields parserJson reads.
     */
    private String splitStr = "!@#";

    private String alertLogKey = MonitorConst.TYPE_MONITORBASE + MonitorConst.TYPE_ALERT_LOG;

    public GatewayAlertProcessor() {
        super();
    }

    /**
     * @param name        key的前缀
     * @param key         要记录的key
     * @param interval key的长度（毫秒）
     */
    public GatewayAlertProcessor(final String name, final String key, final long interval, final boolean switchOn,
                                 final DelayQueue<DelayedItem<AtomicLongMap<String>>> delayQueue) {
        super(name, interval, switchOn, delayQueue);
        this.key = key;
        this.keyInterval = interval;
    }

    private long getTime(long current, long interval) {
        // Same rounding as getTimeKey but kept as raw milliseconds: current 125,000 with interval
        // 60,000 gives 180,000.
        return (current + interval) - (current % interval);
    }

    /**
     * For example key "GW1!@#180000" with count 3 gives GatewayServiceId "GW1", Time "180000",
     * Interval "60000" and AlertTimes "3". The field order in the JSON follows HashMap iteration,
     * not insertion order.
     */
    private String parserJson(String cacheKey, long count) {
        String[] strArray = cacheKey.split(splitStr);
        Map<String, String> map = new HashMap<String, String>();
        map.put("AlertType", alertType);
        map.put("GatewayServiceId", strArray[0]);
        map.put("Time", strArray[1]);
        map.put("Interval", String.valueOf(keyInterval));
        map.put("AlertTimes", String.valueOf(count));
        map.put("Detail", detail);
        return JSON.toJSONString(map);
    }

    @Override
    void addWaitFlushCache(Map.Entry<String, Long> entry, ConcurrentLinkedQueue<Map.Entry<String, ?>> waitFlushCache) {
        // Every alert record shares one list key, so the Redis list collects alerts from all
        // gateways in push order.
        waitFlushCache.add(new AbstractMap.SimpleEntry<String, String>(alertLogKey, parserJson(entry.getKey(), entry.getValue())));
    }

    @Override
    void flushWaitCacheEntry(JedisCommands jc, Map.Entry<String, ?> entry) {
        jc.lpush(entry.getKey(), (String) entry.getValue());
        // The trim keeps indices 0 to 99; because lpush puts new records at the head, these are
        // the 100 newest.
        jc.ltrim(entry.getKey(), 0, length - 1);
    }

    @Override
    void addCurrentCache(Map<String, Object> data, AtomicLongMap<String> cache) {
        if (!getSwitchOn() || cache == null) {
            return;
        }
        if (key != null) {
            if (data.get(key) == null) {
                return;
            }
            String id = (String) data.get(key);
            if (id.length() <= 0) {
                return;
            }
            // Only a status equal to "Off", ignoring case, is counted; a missing status or any
            // other value is skipped.
            if (data.get(MonitorConst.PARAM_STATUS) == null
                    || !MonitorConst.STATUS_OFF.equalsIgnoreCase((String) data.get(MonitorConst.PARAM_STATUS))) {
                return;
            }
            long current = System.currentTimeMillis();
            StringBuffer sb = new StringBuffer();
            sb.append(id).append(splitStr).append(getTime(current, keyInterval));
            cache.addAndGet(sb.toString(), 1);
        }
    }

}
