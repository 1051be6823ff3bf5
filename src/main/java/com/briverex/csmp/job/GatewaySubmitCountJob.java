/*
 * Records a message submitted to a gateway by calling gatewaySubmit on the configured IBill
 * service. It passes the user, extension number, gateway service id, fee count and receive time.
 * It returns "Succ" when that call returns true and "Fail" otherwise, and init requires the
 * BillService name.
 */
package com.briverex.csmp.job;

import com.briverex.csmp.service.IBill;
import com.ws.cedf.flow.IJob;
import com.ws.cedf.service.ServiceUtils;
import com.ws.log.LogUtils;

import java.util.Map;

/**
 *  功能：对提交到网关的消息进行计数
 * 
 **/
public class GatewaySubmitCountJob implements IJob{
	//定义的执行结果
	private static final String RESULT_SUCC = "Succ";
	private static final String RESULT_FAIL = "Fail";
	
	private static final String PARAM_BILL_SERVICE = "BillService";
	private String bill_service_name;

	@Override
	public void init(Map<String, Object> config) {
		String bill_service_name = (String)config.get(PARAM_BILL_SERVICE);
		if(bill_service_name != null && !bill_service_name.isEmpty())
		{
			this.bill_service_name = bill_service_name;
		}
		else
		{
			throw new RuntimeException(this.getClass().getSimpleName() + "BillService is null!");
		}
		
		if(bill_service_name == null || bill_service_name.isEmpty())
		{
			throw new RuntimeException(getClass().getSimpleName() + " config <" + PARAM_BILL_SERVICE + "> is null");
		}
	}

	@Override
	public String exec(Map<String, Object> data) {
		LogUtils.debugFormat("Exec [GatewaySubmitCountJob],入口参数:{}", data);
		IBill billService = (IBill) ServiceUtils.getService(bill_service_name);
		
		// userId, msgRcvTime and gwSvcId go through String.valueOf, so a missing one becomes the
		// text "null". feeCount and extNo stay null when absent.
		String userId = String.valueOf(data.get("userId"));
		String time = String.valueOf(data.get("msgRcvTime"));
		String gsid = String.valueOf(data.get("gwSvcId"));
		String fee_count = data.get("feeCount") == null ? null : String.valueOf(data.get("feeCount"));
		String extNo = data.get("extNo") == null ? null :String.valueOf(data.get("extNo"));
		// A missing or empty feeCount counts as 1. Example: feeCount 3 passes 3 to gatewaySubmit,
		// and a non-numeric value makes parseInt throw NumberFormatException out of exec.
		if(fee_count == null || fee_count.isEmpty()){
			fee_count = "1";
		}
		boolean result = billService.gatewaySubmit(userId,extNo, gsid, Integer.parseInt(fee_count), time);  
		if(result){
			LogUtils.debugFormat("Exec [GatewaySubmitCountJob],执行结果:{}",RESULT_SUCC);
			return RESULT_SUCC;
		}
		LogUtils.debugFormat("Exec [GatewaySubmitCountJob],执行结果:{}", RESULT_FAIL);
		return RESULT_FAIL;
	}
	
}
