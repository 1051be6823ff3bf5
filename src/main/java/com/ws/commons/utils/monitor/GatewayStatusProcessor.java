/*
 * Records the latest on/off state and last-update time of each gateway link in Redis hashes. Each
 * report overwrites a flag of 1 or 0 and a timestamp under keys built from the id and link type.
 * Because put replaces the old value, only the last report in a flush interval is kept. On flush,
 * each key is split at "!@#" into a hash name and a field name.
 */
package com.ws.commons.utils.monitor;

import com.google.common.util.concurrent.AtomicLongMap;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.DelayQueue;

import redis.clients.jedis.JedisCommands;

public class GatewayStatusProcessor extends AbstractCacheProcessor {
    private String key;

    private String splitStr = "!@#";

    public GatewayStatusProcessor() {
        super();
    }

    /**
     * @param key         要记录的key
     */
    public GatewayStatusProcessor(final String name, final String key, final long interval, final boolean switchOn,
                                  final DelayQueue<DelayedItem<AtomicLongMap<String>>> delayQueue) {
        super(name, interval, switchOn, delayQueue);
        this.key = key;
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
            // Both link type and status are required, because the link type becomes the hash field
            // and the status decides the flag.
            if (data.get(MonitorConst.PARAM_LINKTPE) == null || data.get(MonitorConst.PARAM_STATUS) == null) {
                return;
            }
            long current = System.currentTimeMillis();
            String connectType = (String) data.get(MonitorConst.PARAM_LINKTPE);
            StringBuffer sb = new StringBuffer();
            sb.append(MonitorConst.TYPE_MONITORBASE).append(getName()).append("_").append(id)
                    .append(splitStr).append(connectType);
            // Any status other than "On", ignoring case, is stored as 0.
            if (MonitorConst.STATUS_ON.equalsIgnoreCase((String) data.get(MonitorConst.PARAM_STATUS))) {
                cache.put(sb.toString(), 1);
            } else {
                cache.put(sb.toString(), 0);
            }
            // Appending to the same buffer makes the timestamp's hash field
            // "<linkType>LASTUPDATE"; for example "MONITOR:GW_7!@#MTLASTUPDATE".
            sb.append("LASTUPDATE");
            cache.put(sb.toString(), current);
        }
    }

    @Override
    void addWaitFlushCache(Map.Entry<String, Long> entry, ConcurrentLinkedQueue<Map.Entry<String, ?>> waitFlushCache) {
        waitFlushCache.add(entry);
    }

    @Override
    void flushWaitCacheEntry(JedisCommands jc, Map.Entry<String, ?> entry) {
        String[] strArray = entry.getKey().split(splitStr);
        // For example "MONITOR:GW_7!@#MT" with value 1 becomes hset("MONITOR:GW_7", "MT", "1").
        jc.hset(strArray[0], strArray[1], entry.getValue().toString());
    }

}
