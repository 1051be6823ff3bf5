/*
 * Sends an outgoing message either straight to the waiting-send queue or to a delay storage
 * service, depending on its scheduled time. init reads and requires two config values: the queue
 * name and the storage service id. exec reads scheduleTime as epoch milliseconds. An empty or past
 * time goes to the queue keyed by the gateway group id, and a future time goes to storage with the
 * remaining delay. The result is "Success" unless the data is empty or the queue add fails.
 */
package com.briverex.csmp.job;

import com.briverex.csmp.service.IExceedStorage;
import com.ws.cedf.event.EventUtils;
import com.ws.cedf.flow.IJob;
import com.ws.cedf.service.ServiceUtils;
import com.ws.log.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Map;

/**********************************************************
 *	功能说明：创建SendMessageEvent
 ***********************************************************/
public class CreateSendMessageEventJob implements IJob
{
	//定义的执行结果
	private static final String RESULT_SUCCESS = "Success";
	private static final String RESULT_FAIL = "Fail";
	
	//定义的参数
	String m_message_waiting_send_queue = null;
	String m_message_waiting_delay_process_storage_service = null;
	
	//定义参数名
	static final String PARAM_MESSAGE_WAITING_SEND_QUEUE = "MessageWaitingSendQueue";
	static final String PARAM_TIMER_MESSAGE_SEND_STORAGE_SERVICE_ID = "MessageWaitingDelayProcessStorageService";
	
	/**
	 * SimpleDateFormat is not thread-safe, so each thread keeps its own instance, built from
	 * m_date_format the first time that thread runs exec.
	 */
	ThreadLocal<SimpleDateFormat> data_format_local = new ThreadLocal<SimpleDateFormat>();
	String m_date_format = "yyyyMMddHHmmss";
	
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
		m_message_waiting_send_queue = (String)config.get(PARAM_MESSAGE_WAITING_SEND_QUEUE);
		if(m_message_waiting_send_queue == null || m_message_waiting_send_queue.isEmpty())
		{
			throw new RuntimeException(getClass().getSimpleName() + " config <" + PARAM_MESSAGE_WAITING_SEND_QUEUE + "> is null");
		}
		
		m_message_waiting_delay_process_storage_service = (String)config.get(PARAM_TIMER_MESSAGE_SEND_STORAGE_SERVICE_ID);
		if(m_message_waiting_delay_process_storage_service == null || m_message_waiting_delay_process_storage_service.isEmpty())
		{
			throw new RuntimeException(getClass().getSimpleName() + " config <" + PARAM_TIMER_MESSAGE_SEND_STORAGE_SERVICE_ID + "> is null");
		}
	}

	@Override
	public String exec(Map<String, Object> data) 
	{
		LogUtils.debugFormat("Exec [CreateSendMessageEventJob],入口参数:{}", data);
		if(data == null || data.isEmpty())
		{
			LogUtils.debugFormat("Exec [CreateSendMessageEventJob],执行结果:{}", RESULT_FAIL);
			return RESULT_FAIL;
		}
		
		boolean result = true;
		SimpleDateFormat format = data_format_local.get();
		if(format == null)
		{
			format =  new SimpleDateFormat(m_date_format);
			data_format_local.set(format);
		}
		// These fields are cast to String, so the map must hold them as strings or the cast throws
		// ClassCastException.
		String scheduletime = (String)data.get("scheduleTime");
		String dest_gateway = (String)data.get("gwGrpId");
		String lastsendtime = (String)data.get("lastSendTime");
		String msg_snd_times = (String)data.get("msgSndTimes");
		long now = System.currentTimeMillis();
		
		// The storage service is looked up by its configured id on every call, before the branch,
		// so it is fetched even when the message goes straight to the queue.
		IExceedStorage<Map<String, Object>> message_waiting_delay_process_storage = (IExceedStorage<Map<String, Object>>)ServiceUtils.getService(m_message_waiting_delay_process_storage_service);
		if(scheduletime == null || scheduletime.isEmpty()) 	//加入等待发送队列
		{
			result = addMessageWaitingSendQueue(data, dest_gateway); 
		}
		else
		{
			// scheduleTime is compared with System.currentTimeMillis, so it is read as epoch
			// milliseconds, and a non-numeric value throws NumberFormatException out of exec.
			// Example: now = 1000 and scheduleTime = 1000 counts as due and is queued at once.
			long schedule_time = Long.parseLong(scheduletime);
			if(schedule_time <= now) 
			{ 	
				//加入等待发送队列
				result = addMessageWaitingSendQueue(data, dest_gateway); 
			}
			else 													//延迟时间未到，加入延迟队列
			{
				// The delay is passed to storage in milliseconds, as IExceedStorage.add takes it.
				// A delayed add always reports success here.
				long time_diff = schedule_time - now;
				// In this branch schedule_time is greater than now. Example: scheduleTime = 5000
				// and now = 2000 give a delay of 3000.
				long overtime = time_diff > 0 ? time_diff : 0;
				message_waiting_delay_process_storage.add(data, overtime);
			}
		}
		
		LogUtils.debugFormat("Exec [CreateSendMessageEventJob],执行结果:{}", result ? RESULT_SUCCESS : RESULT_FAIL);
		return result ? RESULT_SUCCESS : RESULT_FAIL;
	}

	private boolean addMessageWaitingSendQueue(Map<String, Object> data, String dest_gateway)
	{
		try
		{
			//加入等待发送队列
			EventUtils.add(m_message_waiting_send_queue, dest_gateway, null, data);
		}
		catch(Exception ex)
		{
			LogUtils.warn(ex);
			
			return false;
		}
		return true;
	}
}
