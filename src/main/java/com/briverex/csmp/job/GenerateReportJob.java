/*
 * Fills in a status report on a message map and sets its data type to RPT. A message already in
 * "Fail" or "Succ" state keeps that state as its report and the job returns "Original". Otherwise
 * the report is picked at random from a failure percentage and the job returns "AutoGenerate".
 * That percentage comes from the user's setting or the configured default. Both paths set rptFrom
 * and put the current time in rptRcvTime.
 */
package com.briverex.csmp.job;

import com.briverex.csmp.service.user.UserUtils;
import com.ws.cedf.flow.IJob;
import com.ws.log.LogUtils;

import java.util.Map;
import java.util.Random;

public class GenerateReportJob implements IJob
{
	//定义的执行结果
	private static final String RESULT_AUTOGENERATE = "AutoGenerate";
	private static final String RESULT_ORIGINAL = "Original";
	
	private static final String PARAM_DEFAULT_FAILURE_RATE = "DefaultFailureRate";
	
	/**
	 * Percentage, from 0 to 100, of generated reports that fail. At the default of 100 every
	 * generated report is "Fail".
	 */
	private int default_failure_rate = 100;
	
	/**
	 * 初始化参数
	 */
	@Override
	public void init(Map<String, Object> config) 
	{
		String default_failure_rate = (String)config.get(PARAM_DEFAULT_FAILURE_RATE);
		if(default_failure_rate != null && !default_failure_rate.isEmpty())
		{
			this.default_failure_rate = Integer.valueOf(default_failure_rate);
		}
	}

	@Override
	public String exec(Map<String, Object> data) 
	{
		LogUtils.debugFormat("Exec [GenerateReportJob],入口参数:{}", data);
		
		data.put("dataType", "RPT");
		String status = (String)data.get("msgStat");
		
		if(status != null && !status.isEmpty() && (status.equalsIgnoreCase("Fail") || status.equalsIgnoreCase("Succ")))
		{
			//按消息原有的Fail或者Succ状态生成状态报告
			data.put("rptStat", status);
			data.put("failReason", data.get("failReason"));
			data.put("rptFrom", "1");
			data.put("rptRcvTime", String.valueOf(System.currentTimeMillis()));
			
			LogUtils.debugFormat("Exec [GenerateReportJob],执行结果:{}", RESULT_ORIGINAL);
			return RESULT_ORIGINAL;
		}
		else
		{
			int rate = default_failure_rate;
			// A user's own rate overrides the default, and a value that does not parse is logged
			// while the default is kept. Example: default 100 with user rate "20" gives about one
			// Fail in five.
			String temp = UserUtils.getFailureRate((String)data.get("userId"));
			if(temp != null && !temp.trim().isEmpty())
			{
				try
				{
					rate = Integer.valueOf(temp);
				}
				catch(Exception ex)
				{
					LogUtils.warn(ex);
				}
			}
			
			//随机生成Fail或者Succ状态报告
			if(random(1, 100) <= rate)
			{
				data.put("rptStat", "Fail");
				data.put("failReason", "unknown");
				data.put("rptFrom", "1");
				data.put("rptRcvTime", String.valueOf(System.currentTimeMillis()));
				data.put("msgAccSvcId", data.get("accSvcId"));
				
				LogUtils.debugFormat("Exec [GenerateReportJob],执行结果:{}", RESULT_AUTOGENERATE);
				return RESULT_AUTOGENERATE;
			}
			else
			{
				data.put("rptStat", "Succ");
				data.put("rptFrom", "1");
				data.put("rptRcvTime", String.valueOf(System.currentTimeMillis()));
				data.put("msgAccSvcId", data.get("accSvcId"));
				LogUtils.debugFormat("Exec [GenerateReportJob],执行结果:{}", RESULT_AUTOGENERATE);
				return RESULT_AUTOGENERATE;
			}
		}
	}
	
	static final Random random = new Random();
	public static int random(int min, int max)
	{
		// nextInt(max) yields 0 to max-1, and when min is 1 the modulo leaves that range
		// unchanged. Example: random(1, 100) gives 1 to 100, so rate 0 never fails and rate 100
		// always fails.
		return random.nextInt(max)%(max-min+1) + min; 
	}
}
