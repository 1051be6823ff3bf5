/*
 * Declares a map-configured event queue with start, stop, add, timed take and poll.
 */
package com.ws.cedf.event;

import java.util.Map;

public interface IEventQueue {

	void init(Map<String, Object> config);
	
	void start();
	
	void stop();
	
	void add(Event event);
	
	Event take(int timeout) throws InterruptedException;
	
	Event poll();
}
