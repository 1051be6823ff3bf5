/*
 * Counts one user submission toward a gateway in the billing service, as a flow job. init must run
 * before exec: it reads the billing service name from the config map under BillService and throws
 * when that name is missing or empty. exec reads the user, receive time, gateway service ID, fee
 * count and extension number from the message map and returns Succ at once for a resend. Otherwise
 * it passes these values to the billing service's userGatewaySubmit and returns Succ or Fail from
 * the boolean it gets back.
 */
package com.briverex.csmp.job;

import com.briverex.csmp.model.sms.Message;
import com.briverex.csmp.service.IBill;
import com.ws.cedf.flow.IJob;
import com.ws.cedf.service.ServiceUtils;
import com.ws.log.LogUtils;

import java.util.Map;

/**
 * 用户网关提交数量计数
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
public class UserGatewaySubmitCountJob implements IJob {
	
	private static final String RESULT_SUCC = "Succ";
	private static final String RESULT_FAIL = "Fail";
	
	private static final String PARAM_BILL_SERVICE = "BillService";
	
	//计费服务
	private String bill_service_name;
	
	@SuppressWarnings("unchecked")
	@Override
	public void init(Map<String, Object> config) {
		// A config value that is not a String fails this cast with ClassCastException, and a null
		// or empty name stops initialisation with a RuntimeException.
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
		LogUtils.debugFormat("Exec [GatewaySubmitCountJob],入口参数:{}", data);
		// The service is looked up by the stored name on every exec, so exec depends on init
		// having set that name first.
		IBill billService = (IBill)ServiceUtils.getService(bill_service_name);
		
		// String.valueOf turns an absent userId, receive time or gateway service ID into the text
		// "null", while fee count and extension number below stay null when absent.
		String userId = String.valueOf(data.get(Message.PARAM_USERID));
		String time = String.valueOf(data.get(Message.PARAM_MSGRCVTIME));
		String gsid = String.valueOf(data.get(Message.PARAM_GWSVCID));
		String fee_count = data.get(Message.PARAM_FEECOUNT)==null?null:String.valueOf(data.get(Message.PARAM_FEECOUNT));
		
		String sendTimes = (String) data.get(Message.PARAM_MSGSNDTIMES);
		// A message sent more than once, for example msgSndTimes "2", returns Succ without calling
		// the billing service. A non-numeric value throws NumberFormatException.
		if (sendTimes!=null && !sendTimes.isEmpty() && Integer.parseInt(sendTimes)>1) {
			LogUtils.debugFormat("Exec [GatewaySubmitCountJob],执行结果:{}", RESULT_SUCC);
			return RESULT_SUCC;
		}
		
		String extNo = data.get(Message.PARAM_EXTNO)==null?null:String.valueOf(data.get(Message.PARAM_EXTNO));
		// A missing or empty fee count is billed as one unit, so feeCount "3" passes 3 and an
		// absent feeCount passes 1.
		if (fee_count==null || fee_count.isEmpty()) {
			fee_count = "1";
		}
		
		// Integer.parseInt throws on a non-numeric fee count such as "2a", so exec ends with an
		// exception instead of returning Fail.
		boolean result = billService.userGatewaySubmit(userId, extNo, gsid, Integer.parseInt(fee_count), time);
		
		if (result) {
			LogUtils.debugFormat("Exec [GatewaySubmitCountJob],执行结果:{}", RESULT_SUCC);
			return RESULT_SUCC;
		}else {
			LogUtils.debugFormat("Exec [GatewaySubmitCountJob],执行结果:{}", RESULT_FAIL);
			return RESULT_FAIL;
		}
	}
	
}
