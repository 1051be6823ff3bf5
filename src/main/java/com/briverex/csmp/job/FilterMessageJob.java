/*
 * Runs a message map through the configured IFilter service and reports whether it was filtered.
 * When the result says filtered, exec marks the message failed, copies the filter's reason into
 * failReason and returns "Filtered". Otherwise it leaves the map unchanged and returns
 * "NotFiltered". init requires the FilterService name.
 */
package com.briverex.csmp.job;

import com.briverex.csmp.service.IFilter;
import com.ws.cedf.flow.IJob;
import com.ws.cedf.service.ServiceUtils;
import com.ws.log.LogUtils;

import java.util.Map;

public class FilterMessageJob implements IJob
{
	//定义的执行结果
	private static final String RESULT_FILTERED = "Filtered";
	private static final String RESULT_NOTFILTERED = "NotFiltered";
	
	private static final String PARAM_FILTER_SERVICE = "FilterService";
	private String filter_service_name;
	
	@Override
	public void init(Map<String, Object> config) 
	{
		String filter_service_name = (String)config.get(PARAM_FILTER_SERVICE);
		if(filter_service_name != null && !filter_service_name.isEmpty())
		{
			this.filter_service_name = filter_service_name;
		}
		else
		{
			throw new RuntimeException(this.getClass().getSimpleName() + "FilterService is null!");
		}
		
		if(filter_service_name == null || filter_service_name.isEmpty())
		{
			throw new RuntimeException(getClass().getSimpleName() + " config <" + PARAM_FILTER_SERVICE + "> is null");
		}
	}

	@Override
	public String exec(Map<String, Object> data) 
	{
		LogUtils.debugFormat("Exec [FilterMessageJob],入口参数:{}", data);
		// The service is fetched by name on every call, not cached, so exec uses whatever instance
		// the registry holds at that moment.
		IFilter filter_service = (IFilter) ServiceUtils.getService(filter_service_name);
		IFilter.Result result = filter_service.filter(data);
		if(result.isFiltered()){
			data.put("msgStat", "Fail");
			data.put("failReason", result.getFilterReason());
			LogUtils.debugFormat("Exec [FilterMessageJob],执行结果:{}",RESULT_FILTERED);
			return RESULT_FILTERED;
		}
		LogUtils.debugFormat("Exec [FilterMessageJob],执行结果:{}",RESULT_NOTFILTERED);
		return RESULT_NOTFILTERED;
	}
}
