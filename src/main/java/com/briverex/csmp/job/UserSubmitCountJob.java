/*
 * Counts one user submission in the billing service, as a flow job, with no gateway details and no
 * resend check. init must run first: it stores the billing service name given under BillService
 * and throws when that name is missing or empty. exec reads the user ID, receive time and
 * extension number from the message map. It then calls userSubmit with a count of 1 and returns
 * Succ or Fail from the boolean result.
 */
package com.briverex.csmp.job;

import com.briverex.csmp.model.sms.Message;
import com.briverex.csmp.service.IBill;
import com.ws.cedf.flow.IJob;
import com.ws.cedf.service.ServiceUtils;
import com.ws.log.LogUtils;

import java.util.Map;

/**
 * 用户提交数量计数
 * 
 * 入口参数：
 * BillService, 计费服务
 * 
 * 出口参数：
 * 执行结果，直接返回String格式
 * Succ,计费成功
 * Fail,计费失败
 * 
 * */
public class UserSubmitCountJob implements IJob {
	private static final String RESULT_SUCC = "Succ";
	private static final String RESULT_FAIL = "Fail";
	
	private static final String PARAM_BILL_SERVICE = "BillService";
	
	//计费服务
	private String bill_service_name;
	
	@SuppressWarnings("unchecked")
	@Override
	public void init(Map<String, Object> config) {
		String bill_service_name = (String)config.get(PARAM_BILL_SERVICE);
		if (bill_service_name == null || bill_service_name.isEmpty()) {
			throw new RuntimeException(this.getClass().getSimpleName()+ PARAM_BILL_SERVICE + " is null!");
		}else {
			this.bill_service_name = bill_service_name;
		}
		
		if (this.bill_service_name == null || this.bill_service_name.isEmpty()) {
			throw new RuntimeException(this.getClass().getSimpleName() + " config <"+PARAM_BILL_SERVICE+"> is null");
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public String exec(Map<String, Object> data) {
		LogUtils.debugFormat("Exec [UserSubmitCountJob],入口参数:{}", data);
		IBill billService = (IBill)ServiceUtils.getService(bill_service_name);
		
		// An absent user ID or receive time becomes the text "null", while an absent extension
		// number stays null.
		String userId = String.valueOf(data.get(Message.PARAM_USERID));
		String time = String.valueOf(data.get(Message.PARAM_MSGRCVTIME));
		String extNo = data.get(Message.PARAM_EXTNO)==null?null:String.valueOf(data.get(Message.PARAM_EXTNO));
		
		// The count passed is always 1, since fee count and send times are not read here.
		boolean result = billService.userSubmit(userId, extNo, 1, time);
		
		if (result) {
			LogUtils.debugFormat("Exec [UserSubmitCountJob],执行结果:{}", RESULT_SUCC);
			return RESULT_SUCC;
		}else {
			LogUtils.debugFormat("Exec [UserSubmitCountJob],执行结果:{}", RESULT_FAIL);
			return RESULT_FAIL;
		}
	}
	
}
