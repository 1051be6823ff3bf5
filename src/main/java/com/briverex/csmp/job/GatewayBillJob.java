/*
 * Counts a status report against its gateway service through the configured IBill service. exec
 * reads rptStat, gwSvcId and rptRcvTime and calls gatewayBill with a count of 1, but only when
 * rptMatchTimes is absent or zero. It returns "Succ" only when that call returns true, and a
 * skipped or failed bill returns "Fail".
 */
package com.briverex.csmp.job;

import com.briverex.csmp.service.IBill;
import com.ws.cedf.flow.IJob;
import com.ws.cedf.service.ServiceUtils;
import com.ws.log.LogUtils;

import java.util.Map;

public class GatewayBillJob implements IJob
{
	//定义的执行结果
	private static final String RESULT_SUCC = "Succ";
	private static final String RESULT_FAIL = "Fail";
	
	private static final String PARAM_BILL_SERVICE = "BillService";
	private String bill_service_name;
	
	@Override
	public void init(Map<String, Object> config) 
	{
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
	public String exec(Map<String, Object> data) 
	{	
		boolean result =false;
		LogUtils.debugFormat("Exec [GatewayBillJob],入口参数:{}", data);
		IBill billService = (IBill) ServiceUtils.getService(bill_service_name);
		
		// String.valueOf turns a missing field into the text "null", so these values are never
		// null when passed on.
		String rptStat = String.valueOf(data.get("rptStat"));
		String gsid = String.valueOf(data.get("gwSvcId"));
		String time = String.valueOf(data.get("rptRcvTime"));
		int matchTimes = 0;
		if(data.containsKey("rptMatchTimes")){
			matchTimes = Integer.parseInt(String.valueOf(data.get("rptMatchTimes")));
		}
		// 状态报告未匹配过时才进行计费
		if(matchTimes == 0){
			result = billService.gatewayBill(gsid, 1, time, rptStat);  
		}else{
			LogUtils.debugFormat("Exec [GatewayBillJob],执行结果:{}", "已匹配过，不计数");
		}
		
		if(result){
			LogUtils.debugFormat("Exec [GatewayBillJob],执行结果:{}",RESULT_SUCC);
			return RESULT_SUCC;
		}
		LogUtils.debugFormat("Exec [GatewayBillJob],执行结果:{}", RESULT_FAIL);
		return RESULT_FAIL;
	}
}
