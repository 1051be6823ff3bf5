/*
 * Pauses the flow for a configured number of seconds, then returns Finished, or Interrupted if the
 * sleep throws.
 */
package com.briverex.csmp.job;

import com.ws.cedf.flow.IJob;
import com.ws.log.LogUtils;

import java.util.Map;

public class SleepJob implements IJob 
{
	private static final String RESULT_INTERRUPTED = "Interrupted";
	
	private static final String RESULT_FINISHED = "Finished";
	
	static final String PARAM_SLEEP_TIME = "SleepTime";
	
	long m_sleep_time = 60L;

	@Override
	public void init(Map<String, Object> config) 
	{
		try
		{
			// SleepTime is in seconds; a missing, null or non-numeric value, or a null config,
			// leaves the 60 s default.
			m_sleep_time = Long.parseLong((String)config.get(PARAM_SLEEP_TIME));
		}
		catch (Exception e)
		{
			LogUtils.warn("cont found sleep time use default sleep time [60s] ", e);
		}
	}

	@Override
	public String exec(Map<String, Object> data) 
	{
		LogUtils.debugFormat("Exec [SleepJob],入口参数:{}", data);
		
		try 
		{
			// Converts seconds to milliseconds, e.g. SleepTime 5 sleeps 5000 ms; a negative value
			// makes Thread.sleep throw, and the job reports Interrupted.
			Thread.sleep(m_sleep_time * 1000L);
			LogUtils.debugFormat("Exec [SleepJob],执行结果:{}", RESULT_FINISHED);
			
			return RESULT_FINISHED;
		} 
		catch (Exception e) 
		{
			LogUtils.debugFormat("Exec [SleepJob],执行结果:{}", RESULT_INTERRUPTED);
			LogUtils.warn(e);
			
			return RESULT_INTERRUPTED;
		}
	}
}
