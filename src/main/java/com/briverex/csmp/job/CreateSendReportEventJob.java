/*
 * Sets a message's status to waiting-send-report and adds it to the configured report queue. init
 * requires the ReportWaitingSendQueue name from config. exec rejects a null or empty map with
 * "Fail". It builds the event key from the accSvcId and userId fields with
 * EventUtils.getFieldString and returns "Success", or "Fail" if anything in the try block throws.
 */
package com.briverex.csmp.job;

import com.ws.cedf.event.EventUtils;
import com.ws.cedf.flow.IJob;
import com.ws.log.LogUtils;

import java.util.Map;

public class CreateSendReportEventJob implements IJob
{
	//定义的执行结果
	private static final String RESULT_SUCCESS = "Success";
	private static final String RESULT_FAIL = "Fail";
	
	//定义的参数
	String m_report_waiting_send_queue = null;
	
	//定义参数名
	static final String PARAM_REPORT_WAITING_SEND_QUEUE = "ReportWaitingSendQueue";
	
	/**
	 * 初始化参数
	 */
	@Override
	public void init(Map<String, Object> config) 
	{
		if(config == null || config.isEmpty())
		{
			throw new RuntimeException(getClass().getSimpleName() + " config is null");
		}
		m_report_waiting_send_queue = (String)config.get(PARAM_REPORT_WAITING_SEND_QUEUE);
		if(m_report_waiting_send_queue == null || m_report_waiting_send_queue.isEmpty())
		{
			throw new RuntimeException(getClass().getSimpleName() + " config <" + PARAM_REPORT_WAITING_SEND_QUEUE + "> is null");
		}
	}

	@Override
	public String exec(Map<String, Object> data) 
	{
		LogUtils.debugFormat("Exec [CreateSendReportEventJob],入口参数:{}", data);
		// An empty map is rejected before any field is read or written.
		if(data == null || data.isEmpty())
		{
			LogUtils.debugFormat("Exec [CreateSendReportEventJob],执行结果:{}", RESULT_FAIL);
			return RESULT_FAIL;
		}
		
		// msgStat is put inside the try, so the map is already changed when a later add throws and
		// "Fail" is returned.
		try
		{
			// 添加到等待发送状态报告的队列里面
			data.put("msgStat", "waitingSendReport");
			//把accsvcid和userid拼在一起作为event.key
			EventUtils.add(m_report_waiting_send_queue, 
					EventUtils.getFieldString((String)data.get("accSvcId"), (String)data.get("userId")),
					null, data);
		}
		catch(Exception ex)
		{
			LogUtils.debugFormat("Exec [CreateSendReportEventJob],执行结果:{}", RESULT_FAIL);
			LogUtils.warn(ex);
			
			return RESULT_FAIL;
		}
		
		LogUtils.debugFormat("Exec [CreateSendReportEventJob],执行结果:{}", RESULT_SUCCESS);
		return RESULT_SUCCESS;
	}
}
