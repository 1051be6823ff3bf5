/*
 * Declares a map-configured metrics collector fed by id, with start and stop returning booleans.
 */
package com.ws.cedf.monitor;

import java.util.Map;

public interface ICollect {
	
	void collect(String id, Map<String, Object> metrics);
	
	
	boolean start();
	
	boolean stop();
	
	boolean init(Map<String, Object> config);
}
