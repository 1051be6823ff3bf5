/*
 * Sends a status report for a message to the access side and records it as awaiting an answer.
 * exec raises rptSndTimes, stamps lastSendTime, accSvcId and the first report send time, and sets
 * msgStat to waitingReportAnswer. It then stores the map under msgId in the report waiting-answer
 * storage and sends it through the access agent service. init throws unless both service ids are
 * configured, and exec returns Success or Fail.
 */
package com.briverex.csmp.job;

import com.briverex.csmp.service.IComunicationService;
import com.briverex.csmp.service.IMapStorage;
import com.ws.cedf.flow.IJob;
import com.ws.cedf.service.ServiceUtils;
import com.ws.log.LogUtils;

import java.util.Map;

/** 
 * ClassName:  SendReportJob <br/> 
 * Function: 发送短信报告. <br/> 
 */ 
public class SendReportJob implements IJob
{
	private static final String RESULT_SUCCESS = "Success";
	
	private static final String RESULT_FAIL = "Fail";
	
	String m_access_agent_service_id = null;
	
	String m_report_waiting_answer_storage_service_id = null;
	
	
	static final String PARAM_ACCESS_AGENT_SERVICE_ID = "AccessAgentServiceId";
	
	static final String PARAM_REPORT_WAITING_ANSWER_STORAGE_SERVICE_ID = "ReportWaitingAnswerStorageServiceId";
	
	
	@Override
	public void init(Map<String, Object> config) 
	{
		if (config == null || config.isEmpty()) throw new RuntimeException("SendReportJob config is null");
				
		m_access_agent_service_id = (String)config.get(PARAM_ACCESS_AGENT_SERVICE_ID);
		if (m_access_agent_service_id == null || m_access_agent_service_id.isEmpty()) throw new RuntimeException(this.getClass().getSimpleName() + " config <" + PARAM_ACCESS_AGENT_SERVICE_ID + "> is null");
		
		m_report_waiting_answer_storage_service_id = (String)config.get(PARAM_REPORT_WAITING_ANSWER_STORAGE_SERVICE_ID);
		if (m_report_waiting_answer_storage_service_id == null || m_report_waiting_answer_storage_service_id.isEmpty()) throw new RuntimeException(this.getClass().getSimpleName() + " config <" + PARAM_REPORT_WAITING_ANSWER_STORAGE_SERVICE_ID + "> is null");
	}

	@Override
	public String exec(Map<String, Object> data) 
	{
		LogUtils.debugFormat("Exec [SendReportJob],入口参数:{}", data);
		
		if (data == null || data.isEmpty())
		{
			LogUtils.debugFormat("Exec [SendReportJob],执行结果:{}", RESULT_FAIL);
			return RESULT_FAIL;
		}
		
		// rptSndTimes is separate from msgSndTimes, so report retries leave the message send count
		// unchanged; a missing value counts as 0 and becomes 1.
		int sendtimes = Integer.valueOf((String)data.get("rptSndTimes") == null ? "0" : (String)data.get("rptSndTimes"));
		data.put("rptSndTimes", String.valueOf(sendtimes+1));
		data.put("lastSendTime", String.valueOf(System.currentTimeMillis()));
		
		data.put("accSvcId", m_access_agent_service_id);
		
		//设置等待应答的状态
		data.put("msgStat", "waitingReportAnswer");
		
		// This value comes from a second clock call, so on a first send rptFstSndTime can differ
		// from lastSendTime by a few milliseconds; on retries the stored value is kept.
		String rpt_first_send_time = data.get("rptFstSndTime") == null ? String.valueOf(System.currentTimeMillis()) : (String)data.get("rptFstSndTime");
		data.put("rptFstSndTime", rpt_first_send_time);
		
		//放入待应答集中管理器,并发送。
		try
		{
			// An exception from the lookup, the put or the send returns Fail; the put runs first,
			// so a failed send leaves the put already done.
			IMapStorage<String, Map<String, Object>> report_waiting_answer_storage = (IMapStorage<String, Map<String, Object>>)ServiceUtils.getService(m_report_waiting_answer_storage_service_id);
			report_waiting_answer_storage.put((String)data.get("msgId"), data);
			
			IComunicationService comunication_service = (IComunicationService)ServiceUtils.getService(m_access_agent_service_id);
			comunication_service.send(data);
		}
		catch (Exception e)
		{
			LogUtils.debugFormat("Exec [SendReportJob],执行结果:{}", RESULT_FAIL);
			LogUtils.warn(e);
			
			return RESULT_FAIL;
		}
		
		LogUtils.debugFormat("Exec [SendReportJob],执行结果:{}", RESULT_SUCCESS);
		return RESULT_SUCCESS;
	}
}
