/*
 * Configuration source that is set up from a parameter map, fetches raw strings by type and key,
 * and converts them to maps.
 */
package com.bl.config;

import java.util.Map;

public interface IConfigClient {

	public static final String PARAM_CLASS = "class";

	public String getClusterName();

	public String getApplicationName();

	public void init(Map<String, Object> param);

	public String getConfigString(String type, String key);

	public Map<String, Object> stringToMap(String config_string);

}
