/*
 * Routes an incoming (MO) message to a user. The configured route service returns candidate user
 * ids for the message map, and the first one becomes userId. That user's serviceNoPostfix
 * attribute decides how many leading characters are cut from tailNo to leave extNo. Both service
 * ids must be set in init before exec runs, and each exec looks the services up again by id. The
 * result, Routed or NoRouting, picks the flow's next branch.
 */
package com.briverex.csmp.job;

import com.briverex.csmp.service.UserService;
import com.briverex.csmp.service.route.RouteService;
import com.ws.cedf.flow.IJob;
import com.ws.cedf.service.ServiceUtils;
import com.ws.log.LogUtils;

import java.util.List;
import java.util.Map;

/**
 * 
 * ClassName: RouteMoMessageJob <br/> 
 * Function: Job，用于短信上行消息的选路. <br/> 
 *
 */
public class RouteMoMessageJob implements IJob 
{
	String m_route_service_id = null;
	
	static final String PARAM_ROUTE_SERVICE_ID = "RouteServiceId";

	static final String RESULT_ROUTED = "Routed";
	
	static final String RESULT_NOROUTING = "NoRouting";
	
	static final String FAILREASON = "NOROUTE";
	
	String m_user_service = null;
	
	static final String PARAM_USERBASE_SERVICE = "UserService"; // 用户信息底层服务
	
	@Override
	public void init(Map<String, Object> config) 
	{
		if (config == null || config.isEmpty()) throw new RuntimeException(this.getClass().getSimpleName() + " config is null");
		
		m_route_service_id = (String)config.get(PARAM_ROUTE_SERVICE_ID);
		if (m_route_service_id == null || m_route_service_id.isEmpty()) throw new RuntimeException(this.getClass().getSimpleName() + " config <" + PARAM_ROUTE_SERVICE_ID + "> is null");
		
		m_user_service = (String)config.get(PARAM_USERBASE_SERVICE);
		if (m_user_service == null || m_user_service.isEmpty()) throw new RuntimeException("RouteMoMessageJob config <" + PARAM_USERBASE_SERVICE + "> is null");
	}

	@Override
	public String exec(Map<String, Object> data) 
	{
		LogUtils.debugFormat("Exec [RouteMoMessageJob],入口参数:{}", data);
		
		if (data == null || data.isEmpty())
		{
			LogUtils.debugFormat("Exec [RouteMoMessageJob],执行结果:{}", RESULT_NOROUTING);
			return RESULT_NOROUTING;
		}
		
		//获取路由
		RouteService route_service = (RouteService)ServiceUtils.getService(m_route_service_id);
		List<String> route_list = route_service.route(data);
		
		// These defaults are written before the route check, so a message with no route still
		// carries feeCount 1, while its msgStat is then overwritten to Fail.
		data.put("msgStat", "waitingSend");
		data.put("feeCount", "1");
		
		//如果没有路由信息，设置状态为发送失败。
		if (route_list == null || route_list.isEmpty())
		{
			data.put("msgStat", "Fail");
			data.put("failReason", FAILREASON);
			
			LogUtils.debugFormat("Exec [RouteMoMessageJob],执行结果:{}", RESULT_NOROUTING);
			LogUtils.warnFormat("上行无路由,{}", data);
			
			return RESULT_NOROUTING;
		}
		
		data.put("userId", route_list.get(0));
		
		UserService userBaseService = (UserService)ServiceUtils.getService(m_user_service);
		
		String match_user_extno = (String)userBaseService.getAttribute(route_list.get(0), "serviceNoPostfix");
		String mo_message_tail_no = (String)data.get("tailNo");
		
		if (match_user_extno != null && !match_user_extno.isEmpty() && mo_message_tail_no != null && !mo_message_tail_no.isEmpty())
		{
			// Drops as many leading characters as the postfix has; e.g. postfix 12 and tailNo
			// 12345 give extNo 345. A tailNo shorter than the postfix makes substring throw
			// StringIndexOutOfBoundsException.
			data.put("extNo", mo_message_tail_no.substring(match_user_extno.length()));		
		}
		
		LogUtils.debugFormat("Exec [RouteMoMessageJob],执行结果:{}", RESULT_ROUTED);
		
		return RESULT_ROUTED;
	}
}
