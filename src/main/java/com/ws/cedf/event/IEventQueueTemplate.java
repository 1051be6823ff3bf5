/*
 * Declares a group of event queues keyed by code, with init, start and stop.
 */
package com.ws.cedf.event;

import java.util.Map;

public interface IEventQueueTemplate {
	void init(Map<String, Object> config);
	
	void start();
	
	void stop();
	
	void add(String code, Event event);
	
	IEventQueue getEventQueue(String code);
}
