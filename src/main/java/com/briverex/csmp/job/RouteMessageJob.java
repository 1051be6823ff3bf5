/*
 * Picks a downstream route for an outgoing message map inside a job flow. init reads the route
 * service id once, and each exec looks that service up and asks it for a route list. The first
 * entry of that list is written into the map as gwGrpId. The returned string, Routed or NoRouting,
 * tells the flow which branch to take.
 */
package com.briverex.csmp.job;

import com.briverex.csmp.service.route.RouteService;
import com.ws.cedf.flow.IJob;
import com.ws.cedf.service.ServiceUtils;
import com.ws.log.LogUtils;

import java.util.List;
import java.util.Map;

/**
 * 
 * ClassName: RouteMessageJob <br/> 
 * Function: Job，用于短信消息的选路. <br/> 
 *
 */
public class RouteMessageJob implements IJob 
{
	String m_route_service_id = null;
	
	static final String PARAM_ROUTE_SERVICE_ID = "RouteServiceId";

	static final String RESULT_ROUTED = "Routed";
	
	static final String RESULT_NOROUTING = "NoRouting";
	
	static final String FAILREASON = "NOROUTE";
	
	@Override
	public void init(Map<String, Object> config) 
	{
		if (config == null || config.isEmpty()) throw new RuntimeException(this.getClass().getSimpleName() + " config is null");
		
		m_route_service_id = (String)config.get(PARAM_ROUTE_SERVICE_ID);
		if (m_route_service_id == null || m_route_service_id.isEmpty()) throw new RuntimeException(this.getClass().getSimpleName() + " config <" + PARAM_ROUTE_SERVICE_ID + "> is null");
	}

	@Override
	public String exec(Map<String, Object> data) 
	{
		LogUtils.debugFormat("Exec [RouteMessageJob],入口参数:{}", data);
		
		// Null or empty data yields null, not either result string, so the flow gets no branch
		// name back.
		if (data == null || data.isEmpty()) return null;
		
		//获取路由
		RouteService route_service = (RouteService)ServiceUtils.getService(m_route_service_id);
		List<String> route_list = route_service.route(data);
		
		//如果没有路由信息，设置状态为发送失败。
		if (route_list == null || route_list.isEmpty())
		{
			data.put("msgStat", "Fail");
			data.put("failReason", "NoRoute");
			
			LogUtils.debugFormat("Exec [RouteMessageJob],执行结果:{}", RESULT_NOROUTING);
			return RESULT_NOROUTING;
		}
		
		// Only the first route is used; e.g. a list of [g1, g2] sets gwGrpId to g1.
		data.put("gwGrpId", route_list.get(0));
		
		LogUtils.debugFormat("Exec [RouteMessageJob],执行结果:{}", RESULT_ROUTED);
		return RESULT_ROUTED;
	}
}
