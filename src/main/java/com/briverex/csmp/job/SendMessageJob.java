/*
 * Sends a routed message to a gateway and records it as awaiting a reply. exec bumps the send
 * counter, stamps the send times and marks msgStat as waitingReply. It then stores the whole map
 * under msgId in the waiting-reply storage service and passes it to the gateway communication
 * service. The storage and gateway ids come from init and are looked up on each call; init throws
 * if either id, or the user service id, is missing. The result, SaveFail, SendFail or Success,
 * tells the flow whether the store step or the send step failed.
 */
package com.briverex.csmp.job;

import com.briverex.csmp.service.IComunicationService;
import com.briverex.csmp.service.IMapStorage;
import com.ws.cedf.flow.IJob;
import com.ws.cedf.service.ServiceUtils;
import com.ws.log.LogUtils;

import java.util.Map;

public class SendMessageJob implements IJob
{
	private static final String RESULT_SUCCESS = "Success";
	
	private static final String RESULT_SAVEFAIL = "SaveFail";
	
	private static final String RESULT_SENDFAIL = "SendFail";
	
	String m_gateway_agent_service_id = null;
	
	String m_message_waiting_answer_storage_service_id = null;
	
	String m_message_storage_service_id = null;
	
	String m_user_service = null;
	
	
	static final String PARAM_GATEWAY_AGENT_SERVICE_ID = "GatewayAgentServiceId";
	
	static final String PARAM_MESSAGE_WAITING_ANSWER_STORAGE_SERVICE_ID = "MessageWaitingAnswerStorageServiceId";
	
	static final String PARAM_USERBASE_SERVICE = "UserService"; // 用户信息底层服务
	
	
	@Override
	public void init(Map<String, Object> config) 
	{
		if (config == null || config.isEmpty()) throw new RuntimeException("SendMessageJob config is null");
		
		m_gateway_agent_service_id = (String)config.get(PARAM_GATEWAY_AGENT_SERVICE_ID);
		if (m_gateway_agent_service_id == null || m_gateway_agent_service_id.isEmpty()) throw new RuntimeException("SendMessageJob config <" + PARAM_GATEWAY_AGENT_SERVICE_ID + "> is null");
		
		m_message_waiting_answer_storage_service_id = (String)config.get(PARAM_MESSAGE_WAITING_ANSWER_STORAGE_SERVICE_ID);
		if (m_message_waiting_answer_storage_service_id == null || m_message_waiting_answer_storage_service_id.isEmpty()) throw new RuntimeException("SendMessageJob config <" + PARAM_MESSAGE_WAITING_ANSWER_STORAGE_SERVICE_ID + "> is null");
		
		m_user_service = (String)config.get(PARAM_USERBASE_SERVICE);
		if (m_user_service == null || m_user_service.isEmpty()) throw new RuntimeException("SendMessageJob config <UserBaseService> is null");
		
	}

	@Override
	public String exec(Map<String, Object> data) 
	{
		LogUtils.debugFormat("Exec [SendMessageJob],入口参数:{}", data);
		
		if (data == null || data.isEmpty())
		{
			LogUtils.debugFormat("Exec [SendMessageJob],执行结果:{}", RESULT_SAVEFAIL);
			return RESULT_SAVEFAIL;
		}
		
		long now = System.currentTimeMillis();
		
		// A missing msgSndTimes counts as 0, so the first send writes 1 and a retry carrying 1
		// writes 2; counts are kept as strings.
		int sendtimes = Integer.valueOf((String)data.get("msgSndTimes") == null ? "0" : (String)data.get("msgSndTimes"));
		data.put("msgSndTimes", String.valueOf(sendtimes+1));
		data.put("lastSendTime", String.valueOf(now));
		
		// The first send time is set only once; retries keep the earlier value while lastSendTime
		// moves to now.
		String msg_first_send_time = (data.get("msgFstSndTime") == null ? String.valueOf(now) : (String)data.get("msgFstSndTime"));
		data.put("msgFstSndTime", msg_first_send_time);
		
		//放入网关服务ID。
		data.put("gwSvcId", m_gateway_agent_service_id);
		
		//设置等待应答的状态
		data.put("msgStat", "waitingReply");
		
		//放入待应答集中管理器
		try
		{
			// Storing comes before sending, so a storage failure returns SaveFail and the gateway
			// is never called.
			IMapStorage<String, Map<String, Object>> message_waiting_anwser_storage = (IMapStorage<String, Map<String, Object>>)ServiceUtils.getService(m_message_waiting_answer_storage_service_id);
			message_waiting_anwser_storage.put((String)data.get("msgId"), data);
		}
		catch (Exception e)
		{
			LogUtils.debugFormat("Exec [SendMessageJob],执行结果:{}", RESULT_SAVEFAIL);
			LogUtils.warn(e);
			
			return RESULT_SAVEFAIL;
		}
		
		//发送
		try
		{
			IComunicationService comunication_service = (IComunicationService)ServiceUtils.getService(m_gateway_agent_service_id);
			
			//需要状态报告
			data.put("needRpt", "1");
			
			comunication_service.send(data);
		}
		catch (Exception e)
		{
			// A send failure returns SendFail after the put into the waiting-reply storage has
			// already run.
			LogUtils.debugFormat("Exec [SendMessageJob],执行结果:{}", RESULT_SENDFAIL);
			LogUtils.warn(e);
			
			return RESULT_SENDFAIL;
		}
		
		LogUtils.debugFormat("Exec [SendMessageJob],执行结果:{}", RESULT_SUCCESS);
		return RESULT_SUCCESS;
	}

}
