/*
 * Tracks each user's on/off status per service and link type, plus the time it was last reported,
 * as fields of a Redis hash. Each cache key is the hash key and the field name joined by splitStr.
 * update_flag marks the keys whose field must be written. flushWaitCacheEntry splits each key back
 * apart and writes with HSET only when that key's flag is set.
 */
package com.ws.commons.utils.monitor;

import com.google.common.util.concurrent.AtomicLongMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.DelayQueue;

import redis.clients.jedis.JedisCommands;

public class UserStatusProcessor extends AbstractCacheProcessor{

	private String key;
	
	/**
	 * Separator between the hash key and the field; it is also passed to split as a pattern, which
	 * works because none of these characters has a regex meaning.
	 */
	private String splitStr = "!@#";
	
	private Map<String,Boolean> update_flag = new ConcurrentHashMap<String,Boolean>();
	
	public UserStatusProcessor(){
		super();
	}
	public UserStatusProcessor(String name,String key,long interval,boolean switchOn,DelayQueue<DelayedItem<AtomicLongMap<String>>> delayQueue){
		super(name,interval,switchOn,delayQueue);
		this.key = key;
	}
	
	/**
	 * Needs key, ServiceId, linkType and status in data and a non-empty id; a status of "On" in
	 * any letter case stores 1, anything else stores 0.
	 */
	@Override
	void addCurrentCache(Map<String, Object> data,AtomicLongMap<String> cache) {
		if(getSwitchOn() && cache!=null){
	
			if(key!=null){
				
				if(data.get(key) == null)
					return;
				if(data.get("ServiceId")==null)
					return;
				String id = (String)data.get(key);
				String asid =  (String)data.get("ServiceId");
				if (id.length() <= 0)
					return;
				
				if(data.get("linkType")==null || data.get("status")==null){
					return;
				}
				long current = System.currentTimeMillis();
				String connectType = (String)data.get("linkType");
				StringBuffer sb = new StringBuffer();
				sb.append("MONITOR:").append(getName()).append("_").append(asid).append("_").append(id);
				sb.append(splitStr).append(connectType);
				update_flag.put(sb.toString(),true);//需要insert或replace
				
				if("On".equalsIgnoreCase((String)data.get("status"))){
					cache.put(sb.toString(),1l);
				}else{
					cache.put(sb.toString(),0l);
				}
			
				// Appending to the same buffer gives the timestamp key, e.g.
				// "MONITOR:st_S1_u7!@#tcpLASTUPDATE", so its field "tcpLASTUPDATE" lands in the
				// same hash as the status field "tcp".
				sb.append("LASTUPDATE");
				update_flag.put(sb.toString(),true);//需要insert或replace
				cache.put(sb.toString(), current);
			}
		}		
	}

	@Override
	void addWaitFlushCache(Map.Entry<String, Long> entry,
			ConcurrentLinkedQueue<Map.Entry<String, ?>> waitFlushCache) {
		waitFlushCache.add(entry);
		
	}

	@Override
	void flushWaitCacheEntry(JedisCommands jc, Map.Entry<String, ?> entry) {
		// key is "<hash key><splitStr><field>"
		String[] strArray = entry.getKey().split(splitStr);
		// Looks up the flag under the key rebuilt from its two parts; entries with no flag are
		// skipped.
		Boolean flag = update_flag.get(strArray[0]+splitStr+strArray[1]);
		if(flag!=null && flag){
			jc.hset(strArray[0], strArray[1], entry.getValue().toString());
			update_flag.put(strArray[0], false);
		}
	}

}
