/*
 * Stands in for a real gateway without any network connection: send records the submit, then
 * builds a successful answer and a matching status report and passes both through onEvent, so they
 * reach the same queues and monitor records as real gateway traffic. The answer is created first
 * and carries a random gwMsgId, and the report copies that gwMsgId. init only validates the config
 * and stores the id and queue names; no plugin is built. start reports all three link types as
 * "On" every 30 seconds, and stop cancels the timer and the pools.
 */
package com.briverex.csmp.service;

import com.bl.Concurrent.CacheThreadPool;
import com.bl.Concurrent.FixThreadPool;
import com.bl.Concurrent.IHandle;
import com.ws.cedf.config.ConfigUtils;
import com.ws.cedf.event.EventUtils;
import com.ws.cedf.monitor.MonitorUtils;
import com.ws.cedf.service.IService;
import com.ws.log.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * 该类是 限制性能 通讯服务的代理, 该类实现可以被系统直接调用
 */
public class EfficientGatewayAgentService implements IService, IComunicationService{
	//网关类型标识，用于标识消息ANS消息属性类型 原始ANS和转发ANS
	public static final String ORIGINAL_ANSWER="originalAnswer";
	/**
	 * When an entry's value under this key equals ORIGINAL_ANSWER, onEvent only records the
	 * answer; the answers built by returnAns never set the key, so they always go to the answer
	 * pool.
	 */
	public static final String ANSWER_TYPE="answerType";
	
	/**
	 * Config keys that init requires to be non-empty; unlike the CMPP service, no config file name
	 * is read.
	 */
	private final static String PARAM_MO_MESSAGE_QUEUE = "MoMessageQueue";
	private final static String PARAM_MESSAGE_REPORT_QUEUE = "MessageReportQueue";
	private final static String PARAM_MESSAGE_ANSWER_QUEUE = "MessageAnswerQueue";
	private final static String PARAM_GATEWAY_LINK_STATUS_CHANGE_WAITING_PROCESS_QUEUE= "GatewayLinkStatusChangeWaitingProcessQueue";
	private final static String PARAM_ID = "id";
	
	private String m_message_answer_queue_name;
	private String m_message_report_queue_name;
	private String m_mo_message_queue_name;
	private String m_gateway_link_status_change_waiting_process_queue;
	private String m_id;
	
	static AtomicInteger count = new AtomicInteger(0);
	static Long begin = null;
	/**
	 * Daemon timer that runs the status task scheduled in start; stop cancels it.
	 */
	private Timer m_timer = new Timer(this.getClass().getSimpleName(), true);
	
	FixThreadPool m_mt_fix_thread_pool = new FixThreadPool(16, new FixThreadPool.IHandle() {
		public void run(Object param) {
		}
	});
	
	//应答线程池++队列
	FixThreadPool m_answer_fix_thread_pool = new FixThreadPool(16, new FixThreadPool.IHandle() {
		public void run(Object param) {
			// Runs on a pool thread: publishes to the answer queue, then records
			// MESSAGE_ANSWER_MS.
			EventUtils.add(m_message_answer_queue_name, null, (Map<String, Object>) param);
			MonitorUtils.collect("MESSAGE_ANSWER_MS", (Map<String, Object>) param);
		}
	});
	
	//状态报告线程池++队列
	CacheThreadPool m_report_cache_thread_pool = new CacheThreadPool(16, new IHandle() {
		// A cached pool here, unlike the fixed pools used for the other flows.
		public void run(Object param) {
			try {
				// Each report waits about 1 ms on the pool thread; if the thread is interrupted,
				// the trace is printed and the report is still published.
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			EventUtils.add(m_message_report_queue_name, null, (Map<String, Object>) param);
			MonitorUtils.collect("MESSAGE_REPORT_MS", (Map<String, Object>) param);
		}
	});
	
	//上行线程池++队列
	FixThreadPool m_mo_fix_thread_pool = new FixThreadPool(16, new FixThreadPool.IHandle() {
		public void run(Object param) {
			// Uplink entries are only published, with no monitor record.
			EventUtils.add(m_mo_message_queue_name, null, (Map<String, Object>) param);
		}
	});
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.briverex.csmp.service.IComunicationService#send(java.util.Map)
	 */
	@Override
	public boolean send(Map<String, Object> entry) {
		try {


				// Tags the entry with this service's id before it is recorded as submitted.
				entry.put("gwSvcId", m_id);
				
				//模拟网关事件处理
				MonitorUtils.collect("MESSAGE_SUBMIT_MS", entry);
				
				// returnAns runs first and its map is passed to returnRpt, so the report carries
				// the answer's gwMsgId; true is returned unless either step throws.
				returnRpt(returnAns(entry));

				return true;
	

		} catch (Exception e) {
			LogUtils.warn(e);
		}
		
		return false;
	}

	/**
	 * Builds a successful answer for the submitted entry and routes it through onEvent as MA. For
	 * example, accSvcId "A" and msgId "m1" give an answer with those two values, a new random
	 * gwMsgId, feeCount "1" and ansStat "Succ".
	 */
	private Map<String,Object> returnAns(Map<String, Object> entry){
		Map<String,Object> message_reply = new HashMap<String,Object>();
		String  source_name = (String)entry.get("accSvcId");
		String  source_msg_id = (String)entry.get("msgId");
		String  source_msg_feeCount= "1";
		
		message_reply.put("accSvcId", source_name);
		message_reply.put("msgId", source_msg_id);
		message_reply.put("gwMsgId", UUID.randomUUID().toString());
		message_reply.put("feeCount", source_msg_feeCount);
		message_reply.put("ansStat", "Succ");
		message_reply.put("dataType", "MA");
		message_reply.put("eventType", "rcvData");
		// ansRcvTime is set here, so onEvent keeps this value rather than stamping its own.
		message_reply.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
		onEvent(message_reply);
		return message_reply;
	}
	
	/**
	 * The report carries only gwMsgId, taken from the answer, plus rptStat "Succ"; it does not
	 * copy msgId or accSvcId. onEvent then adds the receive time check, gwSvcId and rptFrom.
	 */
	private void returnRpt(Map<String, Object> entry){
		Map<String,Object> message_report = new HashMap<String,Object>();
		String  gateway_msg_id = (String)entry.get("gwMsgId");
		
		message_report.put("gwMsgId", gateway_msg_id);
		message_report.put("rptStat", "Succ");
		message_report.put("dataType", "RPT");
		message_report.put("eventType", "rcvData");
		message_report.put("rptRcvTime", String.valueOf(System.currentTimeMillis()));
		onEvent(message_report);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ws.cedf.service.IService#onEvent(java.util.Map)
	 */
	@Override
	public void onEvent(Map<String, Object> entry) {
		// Same routing as a real gateway service: null or empty entries are ignored, and unknown
		// event or data types have no effect.
		if (entry == null || entry.isEmpty()) {
			return;
		}

		String eventType = (String) entry.get("eventType");

		if ("rcvData".equals(eventType)) {
			String dataType = (String) entry.get("dataType");
			if ("MA".equals(dataType)) {
				// 应答
				try {
					// A preset receive time is kept; otherwise the current epoch milliseconds are
					// stored as a string.
					if (entry.get("ansRcvTime") == null) {
						entry.put("ansRcvTime",
								String.valueOf(System.currentTimeMillis()));
					}
					entry.put("gwSvcId", m_id);
					
					//【网关类型】 应答网关是原始应答为了鉴权  还是转发应答 需要区别对待
					String answer_type= (String)entry.get(ANSWER_TYPE);
					
					// Original answers stop at a MESSAGE_ANSWER_SM record; all others are
					// published by the answer pool.
					if(ORIGINAL_ANSWER.equals(answer_type)){
						MonitorUtils.collect("MESSAGE_ANSWER_SM", entry);
					}else{
						m_answer_fix_thread_pool.exec(entry);
					}
				} catch (Exception e) {
					LogUtils.warn(e);
				}

			} else if ("RPT".equals(dataType)) {
				// 报告
				try {
					if (entry.get("rptRcvTime") == null) {
						entry.put("rptRcvTime",
								String.valueOf(System.currentTimeMillis()));
					}

					entry.put("gwSvcId", m_id);
					// Every report from this path gets rptFrom "0", then is recorded as
					// MESSAGE_REPORT_SM before going to the cached pool.
					entry.put("rptFrom", "0");
					
					MonitorUtils.collect("MESSAGE_REPORT_SM", entry);
					m_report_cache_thread_pool.exec(entry);
				} catch (Exception e) {
					LogUtils.warn(e);
				}
			} else if ("MO".equals(dataType)) {
				// 上行
				try {
					// Uplink messages get msgRcvTime and the service id, then go to the uplink
					// pool.
					if (entry.get("msgRcvTime") == null) {
						entry.put("msgRcvTime",
								String.valueOf(System.currentTimeMillis()));
					}
					entry.put("gwSvcId", m_id);
					m_mo_fix_thread_pool.exec(entry);
				} catch (Exception e) {
					LogUtils.warn(e);
				}

			}
		}

		// 网关状态变化，事件类型
		else if ("linkTypeStatusChange".equals(eventType)) {

			entry.put("ClusterName", ConfigUtils.getCluster());
			entry.put("ApplicationName", ConfigUtils.getId());
			// Status events are tagged with protocol "Efficient"; these four fields are
			// overwritten each time.
			entry.put("Protocol", "Efficient");
			entry.put("ServiceId", m_id);
			String link_type = (String) entry.get("linkType");

			// MT, MO and RPT are each published to the status queue and recorded; other link types
			// are ignored.
			if (link_type.equals("MT")) {
				EventUtils.add(m_gateway_link_status_change_waiting_process_queue, "", entry);
				MonitorUtils.collect("GATEWAY_STATUS", entry);
			}
			if (link_type.equals("MO")) {
				EventUtils.add(m_gateway_link_status_change_waiting_process_queue, "", entry);
				MonitorUtils.collect("GATEWAY_STATUS", entry);
			}
			if (link_type.equals("RPT")) {
				EventUtils.add(m_gateway_link_status_change_waiting_process_queue, "", entry);
				MonitorUtils.collect("GATEWAY_STATUS", entry);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ws.cedf.service.IService#init(java.util.Map)
	 */
	@Override
	public void init(Map<String, Object> config) {
		
		// The first missing key throws, leaving later fields unset; success is logged only after
		// every check passes.
		if (config == null || config.isEmpty()) {
			throw new RuntimeException("EfficientGatewayAgentService config is null");
		}
		m_id = (String) config.get(PARAM_ID);
		if (m_id == null || m_id.isEmpty()) {
			throw new RuntimeException("EfficientGatewayAgentService config <id> is null");
		}
		m_message_answer_queue_name = (String)config.get(PARAM_MESSAGE_ANSWER_QUEUE);
		if (m_message_answer_queue_name == null || m_message_answer_queue_name.isEmpty()) {
			throw new RuntimeException("EfficientGatewayAgentService config <" + PARAM_MESSAGE_ANSWER_QUEUE + "> is null");
		}
		
		m_message_report_queue_name = (String)config.get(PARAM_MESSAGE_REPORT_QUEUE);
		if (m_message_report_queue_name == null || m_message_report_queue_name.isEmpty()) {
			throw new RuntimeException("EfficientGatewayAgentService config <" + PARAM_MESSAGE_REPORT_QUEUE + "> is null");
		}
		
		m_mo_message_queue_name = (String)config.get(PARAM_MO_MESSAGE_QUEUE);
		if (m_mo_message_queue_name == null || m_mo_message_queue_name.isEmpty()) {
			throw new RuntimeException("EfficientGatewayAgentService config <" + PARAM_MO_MESSAGE_QUEUE + "> is null");
		}
		m_gateway_link_status_change_waiting_process_queue = (String)config.get(PARAM_GATEWAY_LINK_STATUS_CHANGE_WAITING_PROCESS_QUEUE);
		if (m_gateway_link_status_change_waiting_process_queue == null || m_gateway_link_status_change_waiting_process_queue.isEmpty()) {
			throw new RuntimeException("EfficientGatewayAgentService config <" + PARAM_GATEWAY_LINK_STATUS_CHANGE_WAITING_PROCESS_QUEUE + "> is null");
		}
		
		LogUtils.debugFormat("%s\t%s\t%s", this.getClass().getSimpleName(), "INIT",
						"successful");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ws.cedf.service.IService#start()
	 */
	@Override
	public void start() {
		// There is no plugin to start, so start only records the service id and schedules the
		// status task.
		Map<String, Object> collece_map = new HashMap<String, Object>();
		collece_map.put("gwSvcId",m_id);
		MonitorUtils.collect("INFO_GATEWAY_SERVICE_ID_SET", collece_map);
		// Initial delay 0 and period 30000 ms: the first report is immediate, then every 30
		// seconds.
		m_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					// Fixed at true, so every report from this task has status "On".
					boolean isavailable = true;
					Map<String, Object> entry = new HashMap<String, Object>();

					entry.put("eventType",
							"linkTypeStatusChange");
					entry.put("ClusterName", ConfigUtils.getCluster());
					entry.put("ApplicationName", ConfigUtils.getId());
					entry.put("Protocol", "Efficient");
					entry.put("ServiceId", m_id);

					if (isavailable) {
						entry.put("status", "On");
					} else {
						entry.put("status", "Off");
					}

					// The same map is reused for MT, MO and RPT, each recorded and then passed to
					// onEvent.
					entry.put("linkType", "MT");

					MonitorUtils.collect("GATEWAY_STATUS", entry);
					onEvent(entry);

					entry.put("linkType", "MO");
					MonitorUtils.collect("GATEWAY_STATUS", entry);
					onEvent(entry);

					entry.put("linkType", "RPT");
					MonitorUtils.collect("GATEWAY_STATUS", entry);
					onEvent(entry);

				} catch (Exception e) {
					// Catching here keeps the Timer thread alive, since an uncaught exception in a
					// TimerTask ends the Timer.
					LogUtils.warnFormat("检查网关{}的状态时，发生异常", m_id, e);
				}
			}

		}, 0, 30000);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ws.cedf.service.IService#stop()
	 */
	@Override
	public void stop() {
		// Each shutdown step has its own try, so one failure does not skip the rest.
		try {
			m_timer.cancel();
		} catch (Exception e) {
		}

		// Only the timer and the pools are stopped, since there is no plugin.
		try {
			m_mt_fix_thread_pool.stop();
			m_mo_fix_thread_pool.stop();
			m_report_cache_thread_pool.stop();
			m_answer_fix_thread_pool.stop();
		} catch (Exception e) {
		}

	}

	public String getId() {
		return m_id;
	}

	public void setId(String m_id) {
		this.m_id = m_id;
	}

	@Override
	public <T> T getSomeAttribute(Map<String, Object> entry,String ... others) {
		// Returns 1 for every entry, matching the feeCount "1" that returnAns puts in each answer;
		// the value is cast to the caller's T.
		return (T)(new Integer(1));
	}
	
}
