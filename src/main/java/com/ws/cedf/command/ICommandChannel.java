/*
 * Declares a map-configured channel that subscribes and publishes CedfCommand messages.
 */
package com.ws.cedf.command;

import java.util.Map;

public interface ICommandChannel {
	
	void init(Map<String, Object> config);
	
	void subscribe();
	
	void publish(CedfCommand message);
}
