/*
 * Declares a map-configured job that runs on a variables map and returns a string.
 */
package com.ws.cedf.flow;

import java.util.Map;

public interface IJob {
	
	void init(Map<String, Object> config);
	
	String exec(Map<String, Object> vars);
}
