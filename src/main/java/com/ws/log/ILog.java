/*
 * Logging contract: configured from a properties map, takes leveled messages with arguments or a
 * throwable, and per-service statistics data.
 */
package com.ws.log;

import java.util.Map;

public interface ILog {
	public void init(Map properties);
	
	public void setLevel(int level);
	
	public void log(int level, String logMsg);
	
	public void log(int level, String logMsg, Object... arguments);
	
	public void log(int level, String logMsg, Throwable throwable);
	
	public void logStatData(String service, Object data);
}
