/*
 * Connects a CMPP 2.0 client plugin to the event framework, carrying outbound messages to the
 * plugin and inbound answers, status reports and uplink messages onto configured queues. init
 * reads the service id and queue names from config, builds the plugin and registers this object as
 * its handler, so it must run before start, send or onEvent. send hands an entry to the plugin,
 * while onEvent stamps each inbound entry with a receive time and this service's id and passes it
 * to a pool of 16 threads that publishes it. start also schedules a link status report every 30
 * seconds, and stop cancels the timer, the pools and the plugin.
 */
package com.briverex.csmp.service;

import com.bl.Concurrent.FixThreadPool;
import com.briverex.ump.CMPP20ClientPlugin;
import com.ws.cedf.config.ConfigUtils;
import com.ws.cedf.event.EventUtils;
import com.ws.cedf.monitor.MonitorUtils;
import com.ws.cedf.service.IService;
import com.ws.log.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * 该类是 CMPP20 网关通讯服务的代理, 该类实现可以被系统直接调用
 */
public class CMPP20GatewayAgentService implements IService, IComunicationService{
	//网关类型标识，用于标识消息ANS消息属性类型 原始ANS和转发ANS
	public static final String ORIGINAL_ANSWER="originalAnswer";
	/**
	 * Entry key read by onEvent; when its value equals ORIGINAL_ANSWER, the answer is only
	 * recorded for monitoring and is not published to the answer queue.
	 */
	public static final String ANSWER_TYPE="answerType";
	
	/**
	 * Config keys read by init; each must map to a non-empty string, or init throws a
	 * RuntimeException.
	 */
	private final static String PARAM_MO_MESSAGE_QUEUE = "MoMessageQueue";
	private final static String PARAM_MESSAGE_REPORT_QUEUE = "MessageReportQueue";
	private final static String PARAM_MESSAGE_ANSWER_QUEUE = "MessageAnswerQueue";
	private final static String PARAM_CONFIG_NAME = "ConfigFileName";
	private final static String PARAM_GATEWAY_LINK_STATUS_CHANGE_WAITING_PROCESS_QUEUE= "GatewayLinkStatusChangeWaitingProcessQueue";
	private final static String PARAM_ID = "id";
	
	/**
	 * Created in init; send, start, stop and getSomeAttribute all dereference it, so they rely on
	 * init having run first.
	 */
	private CMPP20ClientPlugin m_cmppPlugin = null;
	private String m_message_answer_queue_name;
	private String m_message_report_queue_name;
	private String m_mo_message_queue_name;
	private String m_config_name;
	private String m_gateway_link_status_change_waiting_process_queue;
	private String m_id;
	
	static AtomicInteger count = new AtomicInteger(0);
	static Long begin = null;
	/**
	 * Daemon timer named after the class, so it does not keep the JVM alive; it runs the status
	 * task scheduled in start and is cancelled in stop.
	 */
	private Timer m_timer = new Timer(this.getClass().getSimpleName(), true);
	
	FixThreadPool m_mt_fix_thread_pool = new FixThreadPool(16, new FixThreadPool.IHandle() {
		public void run(Object param) {
		}
	});
	
	//应答线程池++队列
	FixThreadPool m_answer_fix_thread_pool = new FixThreadPool(16, new FixThreadPool.IHandle() {
		public void run(Object param) {
			// Runs on a pool thread and reads the queue name at run time, so init must have set it
			// before any answer is queued; publishes first, then records MESSAGE_ANSWER_MS.
			EventUtils.add(m_message_answer_queue_name, null, (Map<String, Object>) param);
			MonitorUtils.collect("MESSAGE_ANSWER_MS", (Map<String, Object>) param);
		}
	});
	
	//状态报告线程池++队列
	FixThreadPool m_report_fix_thread_pool = new FixThreadPool(16, new FixThreadPool.IHandle() {
		public void run(Object param) {
			// Publishes the report to the report queue, then records MESSAGE_REPORT_MS; the
			// MESSAGE_REPORT_SM record was already made on the calling thread in onEvent.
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
			// Availability is asked for this particular entry, not for the gateway as a whole.
			if (m_cmppPlugin.isAvailable(entry)) {

				// Tags the entry with this service's id before the plugin receives it.
				entry.put("gwSvcId", m_id);
				
				m_cmppPlugin.receiveMessage(entry);
				
				MonitorUtils.collect("MESSAGE_SUBMIT_MS", entry);
				
				return true;
			} else {
				// When the plugin is unavailable, the entry is not submitted: the loop polls every
				// 5 seconds until it becomes available and then returns false, and an interrupted
				// sleep also returns false.
				while (!m_cmppPlugin.isAvailable(entry)) {
					try {
						TimeUnit.SECONDS.sleep(5);
					} catch (Exception e) {
						return false;
					}
				}
				return false;
			}
		} catch (Exception e) {
			// Any exception from the plugin or the monitor is logged and the method returns false.
			LogUtils.warn(e);
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ws.cedf.service.IService#onEvent(java.util.Map)
	 */
	@Override
	public void onEvent(Map<String, Object> entry) {
		// Null or empty entries are ignored; an entry whose eventType is neither rcvData nor
		// linkTypeStatusChange also falls through with no effect.
		if (entry == null || entry.isEmpty()) {
			return;
		}

		String eventType = (String) entry.get("eventType");

		// Only the MA, RPT and MO data types are handled; any other dataType is dropped without a
		// log.
		if ("rcvData".equals(eventType)) {
			String dataType = (String) entry.get("dataType");
			if ("MA".equals(dataType)) {
				// 应答
				try {
					// A receive time already set upstream is kept; otherwise the current epoch
					// milliseconds are stored as a string.
					if (entry.get("ansRcvTime") == null) {
						entry.put("ansRcvTime",
								String.valueOf(System.currentTimeMillis()));
					}
					entry.put("gwSvcId", m_id);
					
					//【网关类型】 应答网关是原始应答为了鉴权  还是转发应答 需要区别对待
					String answer_type= (String)entry.get(ANSWER_TYPE);
					
					// Original answers stop at a MESSAGE_ANSWER_SM record; all other answers,
					// including those with no answerType, go to the answer pool.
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
					// Every report from this path gets rptFrom "0" before it is recorded and
					// queued.
					entry.put("rptFrom", "0");
					
					//从CMPP网关过来的报告全部都下发给客户
					MonitorUtils.collect("MESSAGE_REPORT_SM", entry);
					m_report_fix_thread_pool.exec(entry);
				} catch (Exception e) {
					LogUtils.warn(e);
				}
			} else if ("MO".equals(dataType)) {
				// 上行
				try {
					// Uplink messages follow the same stamping pattern, using msgRcvTime.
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

			// These four fields are overwritten on every status event, whatever the caller put
			// there.
			entry.put("ClusterName", ConfigUtils.getCluster());
			entry.put("ApplicationName", ConfigUtils.getId());
			entry.put("Protocol", "CMPP20");
			entry.put("ServiceId", m_id);
			String link_type = (String) entry.get("linkType");

			// Each of MT, MO and RPT is published to the status queue and recorded; other link
			// types are ignored. Entries from the timer in start have already been recorded once
			// before reaching here.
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
		LogUtils.debugFormat("%s\t%s\t%s", this.getClass().getSimpleName(), "INIT",
				"successful");

		// Checks run in order, and the first missing key throws, leaving the later fields unset
		// and the plugin not created.
		if (config == null || config.isEmpty()) {
			throw new RuntimeException("CMPP20GatewayAgentService config is null");
		}
		m_id = (String) config.get(PARAM_ID);
		if (m_id == null || m_id.isEmpty()) {
			throw new RuntimeException("CMPP20GatewayAgentService config <id> is null");
		}
		m_message_answer_queue_name = (String)config.get(PARAM_MESSAGE_ANSWER_QUEUE);
		if (m_message_answer_queue_name == null || m_message_answer_queue_name.isEmpty()) {
			throw new RuntimeException("CMPP20GatewayAgentService config <" + PARAM_MESSAGE_ANSWER_QUEUE + "> is null");
		}
		
		m_message_report_queue_name = (String)config.get(PARAM_MESSAGE_REPORT_QUEUE);
		if (m_message_report_queue_name == null || m_message_report_queue_name.isEmpty()) {
			throw new RuntimeException("CMPP20GatewayAgentService config <" + PARAM_MESSAGE_REPORT_QUEUE + "> is null");
		}
		
		m_mo_message_queue_name = (String)config.get(PARAM_MO_MESSAGE_QUEUE);
		if (m_mo_message_queue_name == null || m_mo_message_queue_name.isEmpty()) {
			throw new RuntimeException("CMPP20GatewayAgentService config <" + PARAM_MO_MESSAGE_QUEUE + "> is null");
		}
		
		m_config_name = (String)config.get(PARAM_CONFIG_NAME);
		if (m_config_name == null || m_config_name.isEmpty()) {
			throw new RuntimeException("CMPP20GatewayAgentService config <" + PARAM_CONFIG_NAME + "> is null");
		}

		m_gateway_link_status_change_waiting_process_queue = (String)config.get(PARAM_GATEWAY_LINK_STATUS_CHANGE_WAITING_PROCESS_QUEUE);
		if (m_gateway_link_status_change_waiting_process_queue == null || m_gateway_link_status_change_waiting_process_queue.isEmpty()) {
			throw new RuntimeException("CMPP20GatewayAgentService config <" + PARAM_GATEWAY_LINK_STATUS_CHANGE_WAITING_PROCESS_QUEUE + "> is null");
		}
		
		// The plugin receives the whole config map, and this object is registered as its handler
		// before the plugin is initialized.
		m_cmppPlugin = new CMPP20ClientPlugin(config);
		m_cmppPlugin.regHandler(this);
		m_cmppPlugin.init();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ws.cedf.service.IService#start()
	 */
	@Override
	public void start() {
		// Starts the plugin, then records this service id under INFO_GATEWAY_SERVICE_ID_SET.
		m_cmppPlugin.start();
		Map<String, Object> collece_map = new HashMap<String, Object>();
		collece_map.put("gwSvcId",m_id);
		MonitorUtils.collect("INFO_GATEWAY_SERVICE_ID_SET", collece_map);
		
		// Initial delay 0 and period 30000 ms, so the first check runs immediately and then every
		// 30 seconds.
		m_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					// A null entry asks about the gateway as a whole; the result becomes status
					// "On" or "Off" for all three link types.
					boolean isavailable = m_cmppPlugin.isAvailable(null);
					Map<String, Object> entry = new HashMap<String, Object>();

					entry.put("eventType",
							"linkTypeStatusChange");
					entry.put("ClusterName", ConfigUtils.getCluster());
					entry.put("ApplicationName", ConfigUtils.getId());
					entry.put("Protocol", "CMPP20");
					entry.put("ServiceId", m_id);

					if (isavailable) {
						entry.put("status", "On");
					} else {
						entry.put("status", "Off");
					}

					// The same map is sent for MT, MO and RPT in turn, with only linkType changed
					// between the calls.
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
		// Each shutdown step has its own try, so a failure in one does not skip the rest; the
		// order is timer, pools, then plugin.
		try {
			m_timer.cancel();
		} catch (Exception e) {
		}

		try {
			m_mt_fix_thread_pool.stop();
			m_mo_fix_thread_pool.stop();
			m_report_fix_thread_pool.stop();
			m_answer_fix_thread_pool.stop();
		} catch (Exception e) {
		}

		try {
			m_cmppPlugin.stop();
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
		// Returns the plugin's fee count for the entry, cast to whatever T the caller expects; the
		// others argument is not used.
		return (T)m_cmppPlugin.getFeeCount(entry);
	}

}
