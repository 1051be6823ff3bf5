/*
 * Forwards a message map into a named event queue keyed by msgId. A map that has a receive time
 * but no expiry first gets a 72-hour expiry. After queueing, the calling flow can be throttled
 * through a speed limiter held by this instance and used by every exec call on it.
 */
package com.briverex.csmp.job;

import com.briverex.csmp.commons.SingleSpeedLimiter;
import com.ws.cedf.event.EventUtils;
import com.ws.cedf.flow.IJob;
import com.ws.log.LogUtils;

import java.util.Map;

public class TransferEventJob implements IJob{

	/*
	 * 执行结果常量集
	 */
	private static final String RESULT_SUCC = "Succ";
	
	private static final String RESULT_FAIL = "Fail";
	
	/*
	 * 配置项常量集
	 */
	private static final String PARAM_DESTINATION = "destination";
	
	private static final String PARAM_KEY = "key";
	
	private static final String PARAM_INTERVAL = "interval";
	
	private static final String PARAM_LIMIT = "limit";
	
	/*
	 * 配置参数
	 * m_destination_queue_name 目标事件入口
	 * m_key 路由关键字
	 * m_interval 间隔
	 * m_limit 限制，同一个间隔内最大发送数。为0时表示不限制。
	 */
	private String m_destination_queue_name;
	
	private String m_key;

	private long m_interval;
	
	private long m_limit;
	
	/*
	 * 速度限制器
	 */
	private SingleSpeedLimiter m_limiter = new SingleSpeedLimiter();
	
	@Override
	public void init(Map<String, Object> config) 
	{
		m_destination_queue_name = (String)config.get(PARAM_DESTINATION);
		m_key = (String)config.get(PARAM_KEY);
		// interval and limit have no defaults: a missing value makes Long.parseLong throw
		// NumberFormatException, and init fails.
		m_interval = Long.parseLong((String)config.get(PARAM_INTERVAL));
		m_limit = Long.parseLong((String)config.get(PARAM_LIMIT));
	}

	@Override
	public String exec(Map<String, Object> data) 
	{
		/*
		 * 没有失效时间且有接收时间的数据，在进入队列前为其加上一个失效时间：当前时间加七十二小时。
		 */
		String expire_time = (String)data.get("expireTime");
		if(expire_time==null||expire_time.isEmpty())
		{
			String msgRcvTime = (String)data.get("msgRcvTime");
			if((msgRcvTime!=null)&&(!msgRcvTime.isEmpty()))
			{
				try
				{
					// 259200000 ms is 72 × 3600 × 1000, so the expiry is counted from now, not
					// from msgRcvTime.
					long time = System.currentTimeMillis()+259200000;
					data.put("expireTime", String.valueOf(time));
				}
				catch(Exception e)
				{
					LogUtils.warn(e);
				}
			}
		}
		
		/*
		 * 放入目标事件队列。
		 */
		EventUtils.add(m_destination_queue_name, (String)data.get("msgId"), data);
		
		/*
		 * 速度控制，必须放到队列添加后。
		 */
		if(m_limit>0)
		{
			try
			{
				// An interrupt is swallowed and still returns Succ; any other exception returns
				// Fail even though the event has already been queued.
				m_limiter.blockSpeedLimit(m_key, m_interval, m_limit);
			}
			catch(InterruptedException e){}
			catch(Exception e)
			{
				return RESULT_FAIL;
			}
		}
		return RESULT_SUCC;
	}

}
