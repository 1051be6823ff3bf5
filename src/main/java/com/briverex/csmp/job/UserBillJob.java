/*
 * Charges a user account for one message. It pulls user, gateway, fee, time, report status and
 * extension number out of the map and hands them to the bill service named in config. The bill
 * service's boolean answer becomes Succ or Fail.
 */
package com.briverex.csmp.job;

import com.briverex.csmp.service.IBill;
import com.ws.cedf.flow.IJob;
import com.ws.cedf.service.ServiceUtils;
import com.ws.log.LogUtils;

import java.util.Map;

/** 
 * ClassName: UserBillJob <br/> 
 * Function: 用户账户结算Job. <br/> 
 */ 
public class UserBillJob implements IJob
{
	//执行结果
	private static final String RESULT_SUCC = "Succ";
	
	private static final String RESULT_FAIL = "Fail";
	
	//配置项常量
	private static final String PARAM_BILL_SERVICE = "BillService";
	
	//计费服务名称
	private String bill_service_name;
	
	@Override
	public void init(Map<String, Object> config) 
	{
		String bill_service_name = (String)config.get(PARAM_BILL_SERVICE);
		if(bill_service_name == null || bill_service_name.isEmpty())
		{
			throw new RuntimeException(this.getClass().getSimpleName() + "BillService is null!");
		}
		
		this.bill_service_name = bill_service_name;		
		
		if (bill_service_name == null || bill_service_name.isEmpty()) throw new RuntimeException(this.getClass().getSimpleName() + " config <" + PARAM_BILL_SERVICE + "> is null");
	}

	@Override
	public String exec(Map<String, Object> data) 
	{
		LogUtils.debugFormat("Exec [UserBillJob],入口参数:{}", data);
		
		IBill billService = (IBill)ServiceUtils.getService(bill_service_name);
		// String.valueOf turns a missing value into the text null, so userId, gsid, time and stat
		// may be passed on as null strings.
		String userId = String.valueOf(data.get("userId"));
		String gsid = String.valueOf(data.get("gwSvcId"));
		// feeCount must be present and numeric, e.g. 1 or "1"; a missing value becomes "null", and
		// parseInt throws NumberFormatException.
		int feeValue = Integer.parseInt(data.get("feeCount") + "");
		String time = String.valueOf(data.get("msgRcvTime"));
		String stat = String.valueOf(data.get("rptStat"));
		String extNo = data.get("extNo")==null?null:String.valueOf(data.get("extNo"));
		
		// An empty or null-text gateway id is only logged at debug level; billing still goes ahead
		// with it.
		if("".equals(gsid) || gsid == null || "null".equals(gsid))
		{
			LogUtils.debugFormat("Exec [UserBillJob],====================================:{}", data);
		}
		
		boolean result = billService.userBill(userId, extNo, gsid, feeValue, time, stat);
		
		if(result)
		{
			LogUtils.debugFormat("Exec [UserBillJob],执行结果:{}", RESULT_SUCC);
			
			return RESULT_SUCC;
		}
		else
		{
			LogUtils.debugFormat("Exec [UserBillJob],执行结果:{}", RESULT_FAIL);
			
			return RESULT_FAIL;
		}
		
	}
}
