/*
 * Declares a map-configured client that reads config values by name and key and issues ids.
 */
package com.ws.cedf.config;

import java.util.Map;

public interface IConfigClient {

	void init(Map<String, Object> config);
	
	<V> V getConfig(String configName, String key);

	<V> V getConfig(String configName, String key, String scope, Map<String, Object> vars);

	String generateId();
}
