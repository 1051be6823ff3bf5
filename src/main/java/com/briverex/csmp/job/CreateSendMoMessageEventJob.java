/*
 * Marks an incoming MO message as waiting to be sent and adds it to the configured MO send queue,
 * passing its userId and msgId fields to EventUtils.add. init requires the SendMOQueue name. exec
 * returns "Success", or "Fail" when the put or the add throws.
 */
package com.briverex.csmp.job;

import com.ws.cedf.event.EventUtils;
import com.ws.cedf.flow.IJob;
import com.ws.log.LogUtils;

import java.util.Map;

public class CreateSendMoMessageEventJob implements IJob{
	private static final String RESULT_SUCCESS = "Success";
	private static final String RESULT_FAIL = "Fail";
	
	private static final String PARAM_SEND_MO_QUEUE = "SendMOQueue";
	private String send_mo_queue_name;

	@Override
	public void init(Map<String, Object> config) {
		String mo_send_queue_name = (String)config.get(PARAM_SEND_MO_QUEUE);
		if(mo_send_queue_name == null || mo_send_queue_name.isEmpty())
			throw new RuntimeException("ProcessMoMessageJob::init:SendMOQueue cannot be empty!");
		else
			send_mo_queue_name = mo_send_queue_name;
	}

	@Override
	public String exec(Map<String, Object> data) {
		LogUtils.debugFormat("Exec [CreateSendMoMessageEventJob],入口参数:{}", data);
		// 添加到等待发送MO消息的队列里面
		try{
			// msgStat is set before the add, so the queued map already carries the waiting state.
			// A null data map throws NullPointerException here, and the catch turns that into
			// "Fail".
			data.put("msgStat", "waitingSendMo");
			EventUtils.add(send_mo_queue_name, (String)data.get("userId"),(String)data.get("msgId"),data);
		}catch(Exception ex){
			LogUtils.debugFormat("Exec [CreateSendMoMessageEventJob],执行结果:{}", RESULT_FAIL);
			LogUtils.warn(ex);;
			return RESULT_FAIL;
		}
		LogUtils.debugFormat("Exec [CreateSendMoMessageEventJob],执行结果:{}", RESULT_SUCCESS);
		return RESULT_SUCCESS;
	}

}
