/*
 * Records the time of each user's latest request into an AtomicLongMap, keyed by monitor name,
 * service id and user id. Cached entries go unchanged onto the wait-flush queue and are later
 * written to Redis as plain string keys holding that timestamp.
 */
package com.ws.commons.utils.monitor;

import com.google.common.util.concurrent.AtomicLongMap;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.DelayQueue;

import redis.clients.jedis.JedisCommands;

public class UserRequestProcessor  extends AbstractCacheProcessor{

	private String key;
	
	public UserRequestProcessor(){
		super();
	}
	public UserRequestProcessor(String name,String key,long interval,boolean switchOn,DelayQueue<DelayedItem<AtomicLongMap<String>>> delayQueue){
		super(name,interval,switchOn,delayQueue);
		this.key = key;
	}
	
	/**
	 * Does nothing unless the switch is on, a cache is given, key is set, and data holds a
	 * non-empty id under key plus an accSvcId; a later request from the same user overwrites the
	 * earlier timestamp.
	 */
	@Override
	void addCurrentCache(Map<String, Object> data,AtomicLongMap<String> cache) {
		if(getSwitchOn() && cache!=null){
			if(key!=null){
				if(data.get(key) == null)
					return;
				String id = (String)data.get(key);
				if (id.length() <= 0)
					return;
					
				if(data.get("accSvcId")==null){
					return;
				}
				
				String asid =  (String)data.get("accSvcId");
				long current = System.currentTimeMillis();
				StringBuffer sb = new StringBuffer();
				// With name "req", accSvcId "A1" and id "u7", the key is "MONITOR:req_A1_u7".
				sb.append("MONITOR:").append(getName()).append("_").append(asid).append("_").append(id);
				cache.put(sb.toString(), current);
			}
		}		
	}

	@Override
	void addWaitFlushCache(Map.Entry<String, Long> entry,
			ConcurrentLinkedQueue<Map.Entry<String, ?>> waitFlushCache) {
		waitFlushCache.add(entry);
	}

	/**
	 * Writes the value's decimal text with SET, replacing any earlier value under that key.
	 */
	@Override
	void flushWaitCacheEntry(JedisCommands jc, Map.Entry<String, ?> entry) {
		jc.set(entry.getKey(), entry.getValue().toString());
	}
}
