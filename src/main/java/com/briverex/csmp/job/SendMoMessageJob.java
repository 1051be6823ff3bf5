/*
 * Delivers an uplink (MO) message to the access side and records it as awaiting an answer. exec
 * counts the attempt, stamps lastSendTime and accSvcId, and sets msgStat to waitingMoAnswer. It
 * then stores the map under msgId in the MO waiting-answer storage and sends it through the access
 * agent communication service. init requires both service ids, exec looks the services up by those
 * ids on each call, and the result is Success or Fail.
 */
package com.briverex.csmp.job;

import com.briverex.csmp.service.IComunicationService;
import com.briverex.csmp.service.IMapStorage;
import com.ws.cedf.flow.IJob;
import com.ws.cedf.service.ServiceUtils;
import com.ws.log.LogUtils;

import java.util.Map;

/**
 * 
 * ClassName: SendMoMessageJob <br/>
 * Function:  发送上行MO到接入. <br/>
 *
 */
public class SendMoMessageJob implements IJob
{
	private static final String RESULT_SUCCESS = "Success";
	
	private static final String RESULT_FAIL = "Fail";
	
	
	String m_access_agent_service_id = null;
	
	String m_mo_message_waiting_answer_storage_service_id = null;
	
	
	static final String PARAM_ACCESS_AGENT_SERVICE_ID = "AccessAgentServiceId";
	
	static final String PARAM_MO_MESSAGE_WAITING_ANSWER_STORAGE_SERVICE_ID = "MOMessageWaitingAnswerStorageServiceId";
	
	
	@Override
	public void init(Map<String, Object> config) 
	{
		if (config == null || config.isEmpty()) throw new RuntimeException("SendMoMessageJob config is null");
				
		m_access_agent_service_id = (String)config.get(PARAM_ACCESS_AGENT_SERVICE_ID);
		if (m_access_agent_service_id == null || m_access_agent_service_id.isEmpty()) throw new RuntimeException("SendMoMessageJob config <" + PARAM_ACCESS_AGENT_SERVICE_ID + "> is null");
		
		m_mo_message_waiting_answer_storage_service_id = (String)config.get(PARAM_MO_MESSAGE_WAITING_ANSWER_STORAGE_SERVICE_ID);
		if (m_mo_message_waiting_answer_storage_service_id == null || m_mo_message_waiting_answer_storage_service_id.isEmpty()) throw new RuntimeException("SendMoMessageJob config <" + PARAM_MO_MESSAGE_WAITING_ANSWER_STORAGE_SERVICE_ID + "> is null");
	}

	@Override
	public String exec(Map<String, Object> data) 
	{
		LogUtils.debugFormat("Exec [SendMoMessageJob],入口参数:{}", data);
		
		// Null or empty data returns Fail without touching any service.
		if (data == null || data.isEmpty())
		{
			LogUtils.debugFormat("Exec [SendMoMessageJob],执行结果:{}", RESULT_FAIL);
			return RESULT_FAIL;
		}
		
		// A missing msgSndTimes counts as 0, so the first attempt writes 1; a non-numeric value
		// makes Integer.valueOf throw NumberFormatException outside the try, so the exception
		// leaves exec.
		int sendtimes = Integer.valueOf((String)data.get("msgSndTimes") == null ? "0" : (String)data.get("msgSndTimes"));
		data.put("msgSndTimes", String.valueOf(sendtimes+1));
		data.put("lastSendTime", String.valueOf(System.currentTimeMillis()));
		
		data.put("msgStat", "waitingMoAnswer");
		data.put("accSvcId", m_access_agent_service_id);
		
		//设置等待应答的状态
		data.put("msgStat", "waitingMoAnswer");
		
		//放入待应答集中管理器,并发送。
		try
		{
			// Store and send share one try block, so a failure in either returns Fail; when the
			// send throws, the put has already run.
			IMapStorage<String, Map<String, Object>> mo_message_waiting_answer_storage = (IMapStorage<String, Map<String, Object>>)ServiceUtils.getService(m_mo_message_waiting_answer_storage_service_id);
			mo_message_waiting_answer_storage.put((String)data.get("msgId"), data);
			
			IComunicationService comunication_service = (IComunicationService)ServiceUtils.getService(m_access_agent_service_id);
			comunication_service.send(data);
		}
		catch (Exception e)
		{
			LogUtils.debugFormat("Exec [SendMoMessageJob],执行结果:{}", RESULT_FAIL);
			LogUtils.warn(e);
			
			return RESULT_FAIL;
		}
		
		LogUtils.debugFormat("Exec [SendMoMessageJob],执行结果:{}", RESULT_SUCCESS);
		return RESULT_SUCCESS;
	}
}
