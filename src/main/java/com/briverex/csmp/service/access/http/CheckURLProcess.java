/*
 * Periodically sends link-status events for every user id to a communication service: MO and RPT
 * are reported On only when that user's callback URL is set, and MT is always On. The constructor
 * reads the service, storage name, cycle and id from a parameter map. start runs a daemon timer
 * task at once and then every cycle. Each run first grabs a storage lock built from the id and
 * releases it after all users are processed. stop cancels the timer.
 */
package com.briverex.csmp.service.access.http;

import com.briverex.csmp.service.IComunicationService;
import com.briverex.csmp.service.user.UserUtils;
import com.ws.commons.utils.JedisUtil;
import com.ws.commons.utils.JedisUtilManager;
import com.ws.log.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CheckURLProcess {
	
	public static final String PARAM_CHACK_URL_CYCLE = "ChackURLCycle";
	
	private static final String PARAM_ID					= "id";
	
	private	Timer									m_timer			= null;
	private int										m_cycle			= 60;	// seconds, when ChackURLCycle is not set
	private IComunicationService					m_comuication_service;
	private JedisUtil						jedis_utils		= null;
	private String									m_id			= null;
	
	public CheckURLProcess(Map<String, Object> params) {
		// The true flag makes the timer thread a daemon, so it does not keep the JVM alive.
		m_timer								=	new Timer(CheckURLProcess.class.getSimpleName(), true);
		m_comuication_service				=	(IComunicationService)params.get("ComunicationService");
		jedis_utils							=	JedisUtilManager.getJedisUtilInstance((String)params.get("Storage"));
		String cycle						=	(String)params.get(PARAM_CHACK_URL_CYCLE);
		// A non-numeric value makes Integer.valueOf throw NumberFormatException and fails
		// construction; an absent or empty value keeps 60.
		if(cycle!=null && !cycle.isEmpty())
			m_cycle							=	Integer.valueOf(cycle);
		m_id								=	(String)params.get(PARAM_ID);
	}
	
	public void start() {
		// A delay of 0 runs the first check immediately, and the period is in milliseconds, so the
		// default 60 becomes 60000; schedule uses fixed-delay timing.
		m_timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// only the holder of the shared lock runs the check in this cycle
				if(!jedis_utils.grab(CheckURLProcess.class.getName()+":"+m_id+".lock", m_cycle))
					return;
				String[] userids								=	UserUtils.getUserIds();
				for(String userid:userids) {
					String mo									=	UserUtils.getMoCallbackUrl(userid);
					String rpt									=	UserUtils.getReportCallbackUrl(userid);
					Map<String, Object> event					=	new HashMap<String, Object>();
					event.put("eventType", "linkTypeStatusChange");
					event.put("userId"	, userid							);
					event.put("linkType", "MO"				);
					// An empty URL, or the literal text null in any case such as "NULL", counts as
					// Off.
					if(mo!=null && !mo.isEmpty() && !mo.equalsIgnoreCase("null"))
						event.put("status"	, "On"				);
					else
						event.put("status"	, "Off"				);
					LogUtils.traceFormat("{}\t{}\t{}\t{}", CheckURLProcess.class.getSimpleName(), "CHECK", event);
					m_comuication_service.onEvent(event);
					event										=	new HashMap<String, Object>();
					event.put("userId"	, userid							);
					event.put("linkType", "RPT"			);
					event.put("eventType", "linkTypeStatusChange");
					if(rpt!=null && !rpt.isEmpty() && !rpt.equalsIgnoreCase("null"))
						event.put("status"	, "On"				);
					else
						event.put("status"	, "Off"				);
					LogUtils.traceFormat("{}\t{}\t{}\t{}", CheckURLProcess.class.getSimpleName(), "CHECK", event);
					m_comuication_service.onEvent(event);
					event										=	new HashMap<String, Object>();
					event.put("userId"	, userid							);
					event.put("linkType", "MT"				);
					event.put("eventType", "linkTypeStatusChange");
					// MT is not derived from any URL.
					event.put("status"	, "On"				);
					LogUtils.traceFormat("{}\t{}\t{}\t{}", CheckURLProcess.class.getSimpleName(), "CHECK", event);
					m_comuication_service.onEvent(event);
				}
				jedis_utils.release(CheckURLProcess.class.getName()+":"+m_id+".lock");
			}
		}, 0, m_cycle * 1000);
	}
	
	public void stop() {
		// A cancelled Timer throws IllegalStateException on schedule, so start must not be called
		// again on this instance.
		m_timer.cancel();
	}

}
