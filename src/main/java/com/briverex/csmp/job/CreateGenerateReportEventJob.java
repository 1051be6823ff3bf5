/*
 * Puts a message map onto the generate-report queue as an event within a job flow. init must run
 * first: it reads the queue name from config and rejects a missing or empty one. exec then adds
 * each non-empty data map to that queue and returns "Success", or "Fail" when the map is null or
 * empty or the add throws.
 */
package com.briverex.csmp.job;

import com.ws.cedf.event.EventUtils;
import com.ws.cedf.flow.IJob;
import com.ws.log.LogUtils;

import java.util.Map;

/**********************************************************
 *	功能说明：创建GenerateReportEvent
 ***********************************************************/
public class CreateGenerateReportEventJob implements IJob
{
	//定义的执行结果
	private static final String RESULT_SUCCESS = "Success";
	private static final String RESULT_FAIL = "Fail";
	
	//定义的参数
	String m_generate_report_queue = null;
	
	//定义参数名
	static final String PARAM_GENERATE_REPORT_QUEUE = "GenerateReportQueue";

	/**
	 * 初始化参数
	 */
	@Override
	public void init(Map<String, Object> config) 
	{
		// A missing config or a missing queue name stops init with a RuntimeException, so a
		// misconfigured job fails at setup instead of on its first exec.
		if(config == null || config.isEmpty())
		{
			throw new RuntimeException(getClass().getSimpleName() + " config is null");
		}
		m_generate_report_queue = (String)config.get(PARAM_GENERATE_REPORT_QUEUE);
		if(m_generate_report_queue == null || m_generate_report_queue.isEmpty())
		{
			throw new RuntimeException(getClass().getSimpleName() + " config <" + PARAM_GENERATE_REPORT_QUEUE + "> is null");
		}
	}

	@Override
	public String exec(Map<String, Object> data) 
	{
		LogUtils.debugFormat("Exec [CreateGenerateReportEventJob],入口参数:{}", data);
		if(data == null || data.isEmpty())
		{
			LogUtils.debugFormat("Exec [CreateGenerateReportEventJob],执行结果:{}", RESULT_FAIL);
			return RESULT_FAIL;
		}
		// Any exception from the queue add is logged as a warning and turned into "Fail" instead
		// of reaching the caller.
		try
		{
			//加入generate report队列
			EventUtils.add(m_generate_report_queue, null, data);
		}
		catch(Exception ex)
		{
			LogUtils.debugFormat("Exec [CreateGenerateReportEventJob],执行结果:{}", RESULT_FAIL);
			LogUtils.warn(ex);
			
			return RESULT_FAIL;
		}
		
		LogUtils.debugFormat("Exec [CreateGenerateReportEventJob],执行结果:{}", RESULT_SUCCESS);
		return RESULT_SUCCESS;
	}
	
}
