/*
 * Connects the messaging framework to an HTTP gateway implementation whose class is named in the
 * config. init checks the required keys, builds that implementation by reflection, registers this
 * service as its callback and has it publish its MO and report handlers. start starts the
 * implementation and a timer that reports link status every 30 seconds. Outgoing messages go from
 * send to sendMT; data the implementation receives comes back through onEvent, gets an arrival
 * time and the gateway id, and is handed by data type to one of three FixThreadPool fields that
 * push it onto the answer, report or MO queue. init must run first, because every other method
 * uses the fields it sets.
 */
package com.briverex.csmp.service;

import com.bl.Concurrent.FixThreadPool;
import com.briverex.csmp.service.gw.http.IHttpInterface;
import com.ws.cedf.config.ConfigUtils;
import com.ws.cedf.event.EventUtils;
import com.ws.cedf.monitor.MonitorUtils;
import com.ws.cedf.service.IService;
import com.ws.commons.utils.ReflectUtils;
import com.ws.log.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * 透传用的网关服务
 */
public class HttpGatewayAgentService implements IService, IComunicationService {
	/**
	 * Keys read from the init config map; init throws a RuntimeException if any of these seven is
	 * missing or empty.
	 */
	private static final String PARAM_MO_MESSAGE_QUEUE = "MoMessageQueue";
	private static final String PARAM_MESSAGE_REPORT_QUEUE = "MessageReportQueue";
	private static final String PARAM_MESSAGE_ANSWER_QUEUE = "MessageAnswerQueue";
	private static final String PARAM_CONFIG_NAME = "ConfigFileName";
	private static final String PARAM_GATEWAY_LINK_STATUS_CHANGE_WAITING_PROCESS_QUEUE = "GatewayLinkStatusChangeWaitingProcessQueue";
	private static final String PARAM_ID = "id";
	private static final String PARAM_HTTPINTERFACE = "HttpInterface";

	/**
	 * Stays null until init, so calling start first throws a NullPointerException, while send
	 * catches it and returns false.
	 */
	IHttpInterface m_IHttpInterface = null;
	private String m_message_answer_queue_name;
	private String m_message_report_queue_name;
	private String m_mo_message_queue_name;
	private String m_config_name;
	private String m_gateway_link_status_change_waiting_process_queue;
	private String m_id;
	/**
	 * A daemon timer, so it does not keep the JVM alive; once stop cancels it, java.util.Timer
	 * refuses new tasks, so start cannot run again on this instance.
	 */
	private Timer m_timer = new Timer(getClass().getSimpleName(), true);

	@Override
	public void init(Map<String, Object> config) {
		LogUtils.debugFormat("%s\t%s\t%s", getClass().getSimpleName(), "INIT", "successful");
		// A null or empty map is rejected before any key is read.
		if (config == null || config.isEmpty()) {
			throw new RuntimeException("HttpGatewayAgentService config is null");
		}
		this.m_id = (String) config.get(PARAM_ID);
		if (this.m_id == null || this.m_id.isEmpty()) {
			throw new RuntimeException("HttpGatewayAgentService config <id> is null");
		}

		m_message_answer_queue_name = (String) config.get(PARAM_MESSAGE_ANSWER_QUEUE);
		if (m_message_answer_queue_name == null || m_message_answer_queue_name.isEmpty()) {
			throw new RuntimeException("HttpGatewayAgentService config <MessageAnswerQueue> is null");
		}

		m_message_report_queue_name = (String) config.get(PARAM_MESSAGE_REPORT_QUEUE);
		if (m_message_report_queue_name == null || m_message_report_queue_name.isEmpty()) {
			throw new RuntimeException("HttpGatewayAgentService config <MessageReportQueue> is null");
		}

		m_mo_message_queue_name = (String) config.get(PARAM_MO_MESSAGE_QUEUE);
		if (m_mo_message_queue_name == null || m_mo_message_queue_name.isEmpty()) {
			throw new RuntimeException("HttpGatewayAgentService config <MoMessageQueue> is null");
		}

		m_config_name = (String) config.get(PARAM_CONFIG_NAME);
		if (m_config_name == null || m_config_name.isEmpty()) {
			throw new RuntimeException("HttpGatewayAgentService config <ConfigFileName> is null");
		}

		m_gateway_link_status_change_waiting_process_queue = (String) config.get(PARAM_GATEWAY_LINK_STATUS_CHANGE_WAITING_PROCESS_QUEUE);
		if (m_gateway_link_status_change_waiting_process_queue == null || m_gateway_link_status_change_waiting_process_queue.isEmpty()) {
			throw new RuntimeException("HttpGatewayAgentService config <GatewayLinkStatusChangeWaitingProcessQueue> is null");
		}

		String httpInterface = (String) config.get(PARAM_HTTPINTERFACE);
		if (httpInterface == null || httpInterface.isEmpty()) {
			throw new RuntimeException("HttpGatewayAgentService config <HttpInterface> is null");
		}
		// Any failure here is rethrown as one RuntimeException, including a ClassCastException
		// when the named class does not implement IHttpInterface.
		try {
			m_IHttpInterface = (IHttpInterface) ReflectUtils.newObject(httpInterface);
		} catch (Exception e) {
			throw new RuntimeException("HttpGatewayAgentService config <HttpInterface> is error");
		}
		// Answer and Report data Handler
		m_IHttpInterface.regComunicationServiceHandler(this);
		// The callback is registered before init and the publish calls, so the implementation
		// already has this service to report to when they run.
		m_IHttpInterface.init(config);
		m_IHttpInterface.publishMOHandleService(config);
		m_IHttpInterface.publishReportHandleService(config);
	}


	@Override
	public void start() {
		m_IHttpInterface.start();
		// The gateway id is collected only after the implementation has started.
		Map<String, Object> collect_map = new HashMap<>();
		collect_map.put("gwSvcId", m_id);
		MonitorUtils.collect("INFO_GATEWAY_SERVICE_ID_SET", collect_map);

		// 每隔30秒执行一次网关检查
		m_timer.schedule(new TimerTask() {
			// Timer.schedule with delay 0 and period 30000 runs this once at once, then 30000 ms
			// after each earlier run, measured with fixed delay.
			@Override
			public void run() {
				try {
					// The check passes null because it concerns the link as a whole, not one
					// message.
					boolean isavailable = m_IHttpInterface.isAvailable(null);
					Map<String, Object> entry = new HashMap<>();
					entry.put("eventType", "linkTypeStatusChange");
					entry.put("ClusterName", ConfigUtils.getCluster());
					entry.put("ApplicationName", ConfigUtils.getId());
					entry.put("Protocol", "Http");
					entry.put("ServiceId", m_id);
					// Only the MT entry follows the availability check; the MO and RPT entries are
					// set to On every round, and the same map is reused with status and linkType
					// overwritten.
					if (isavailable) {
						entry.put("status", "On");
					} else {
						entry.put("status", "Off");
					}
					entry.put("linkType", "MT");
					MonitorUtils.collect("GATEWAY_STATUS", entry);
					// Besides the collect just above, onEvent collects the entry again and adds it
					// to the link status queue.
					onEvent(entry);
					entry.put("status", "On");
					entry.put("linkType", "MO");
					MonitorUtils.collect("GATEWAY_STATUS", entry);
					onEvent(entry);
					entry.put("status", "On");
					entry.put("linkType", "RPT");
					MonitorUtils.collect("GATEWAY_STATUS", entry);
					onEvent(entry);
				} catch (Exception e) {
					// An uncaught exception would end the timer thread and cancel the timer, so
					// every failure is logged here and the next round still runs.
					LogUtils.warnFormat("检查网关{}的状态时，发生异常", m_id, e);
				}
			}
		}, 0l, 30000L);
	}

	@Override
	public void stop() {
		// Each step swallows its own exception so that the three pools are always stopped, even
		// when the timer or the implementation fails.
		try {
			m_timer.cancel();
		} catch (Exception e) {
		}
		try {
			m_IHttpInterface.stop();
		} catch (Exception e) {
		}
		m_answer_fix_thread_pool.stop();
		m_report_fix_thread_pool.stop();
		m_mo_fix_thread_pool.stop();
	}

	@Override
	public boolean send(Map<String, Object> entry) {
		try {
			// The message goes out only while the link is available; gwSvcId is set first so both
			// sendMT and the monitor see it.
			if (this.m_IHttpInterface.isAvailable(entry)) {
				entry.put("gwSvcId", m_id);
				m_IHttpInterface.sendMT(entry);
				MonitorUtils.collect("MESSAGE_SUBMIT_MS", entry);
			} else {
				// When the link is down, the message is not sent: the call blocks, checking every
				// 3 seconds until the link is back, and then returns false, so the caller still
				// has to resend.
				while (!this.m_IHttpInterface.isAvailable(entry)) {
					try {
						TimeUnit.SECONDS.sleep(3);
					} catch (Exception e) {
						// An interrupt during the wait ends the call with false.
						return false;
					}
				}
				return false;
			}
			return true;
		} catch (Exception e) {
			LogUtils.warn(e);
		}
		return false;
	}

	@Override
	public void onEvent(Map<String, Object> entry) {
		// Null or empty events are ignored; so are event types other than rcvData and
		// linkTypeStatusChange, and rcvData events whose dataType is not MA, RPT or MO.
		if (entry == null || entry.isEmpty()) {
			return;
		}

		String eventType = (String) entry.get("eventType");
		if ("rcvData".equals(eventType)) {
			String dataType = (String) entry.get("dataType");
			if ("MA".equals(dataType)) {
				try {
					// 如果没有应答到达时间，则设置应答到达时间
					if (entry.get("ansRcvTime") == null) {
						// The time is stored as a string of epoch milliseconds and is set only
						// when absent, so a time the implementation supplied is kept.
						entry.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
					}
					entry.put("gwSvcId", m_id);
					m_answer_fix_thread_pool.exec(entry);
				} catch (Exception e) {
					LogUtils.warn(e);
				}
			} else if ("RPT".equals(dataType)) {
				try {
					// 如果没有状态报告到达时间，则设置状态报告到达时间
					if (entry.get("rptRcvTime") == null) {
						entry.put("rptRcvTime", String.valueOf(System.currentTimeMillis()));
					}
					entry.put("gwSvcId", m_id);
					entry.put("rptFrom", "0");
					// Collected before exec, so the monitor sees the entry with gwSvcId, rptFrom
					// and the arrival time already set.
					MonitorUtils.collect("MESSAGE_REPORT_SM", entry);
					m_report_fix_thread_pool.exec(entry);
				} catch (Exception e) {
					LogUtils.warn(e);
				}
			} else if ("MO".equals(dataType)) {
				try {
					// 如果没有上行到达时间，则设置上行到达时间
					if (entry.get("msgRcvTime") == null) {
						entry.put("msgRcvTime", String.valueOf(System.currentTimeMillis()));
					}
					entry.put("gwSvcId", m_id);
					m_mo_fix_thread_pool.exec(entry);
				} catch (Exception e) {
					LogUtils.warn(e);
				}
			}
		} else if ("linkTypeStatusChange".equals(eventType)) {
			// These four values are set again even when the timer already put them, so events from
			// the implementation carry them too.
			entry.put("ClusterName", ConfigUtils.getCluster());
			entry.put("ApplicationName", ConfigUtils.getId());
			entry.put("Protocol", "Http");
			entry.put("ServiceId", m_id);
			// Only MT, MO and RPT are queued and collected; other link types are dropped.
			String link_type = (String) entry.get("linkType");
			if (link_type.equals("MT")) {
				EventUtils.add(this.m_gateway_link_status_change_waiting_process_queue, "", entry);
				MonitorUtils.collect("GATEWAY_STATUS", entry);
			}
			if (link_type.equals("MO")) {
				EventUtils.add(this.m_gateway_link_status_change_waiting_process_queue, "", entry);
				MonitorUtils.collect("GATEWAY_STATUS", entry);
			}
			if (link_type.equals("RPT")) {
				EventUtils.add(this.m_gateway_link_status_change_waiting_process_queue, "", entry);
				MonitorUtils.collect("GATEWAY_STATUS", entry);
			}
		}
	}


	@Override
	public <T> T getSomeAttribute(Map<String, Object> entry, String... others) {
		// Delegates to getFeecount; the cast to T is unchecked, so a wrong expected type fails
		// with ClassCastException at the caller, not here.
		return (T) m_IHttpInterface.getFeecount(entry);
	}

	// en 真异步, 当收到应答时，生成应答消息
	// zh_CN 开线程，异步处理队列
	FixThreadPool m_answer_fix_thread_pool = new FixThreadPool(16, new FixThreadPool.IHandle() {
		// The queue name is read when the handler runs, so entries reach the queue that init set.
		@Override
		public void run(Object obj) {
			EventUtils.add(m_message_answer_queue_name, null, (Map<String, Object>) obj);
			MonitorUtils.collect("MESSAGE_ANSWER_MS", (Map<String, Object>) obj);
		}
	});

	/**
	 * The report handler works like the answer handler but targets the report queue and the
	 * MESSAGE_REPORT_MS metric.
	 */
	FixThreadPool m_report_fix_thread_pool = new FixThreadPool(16, new FixThreadPool.IHandle() {
		@Override
		public void run(Object obj) {
			EventUtils.add(m_message_report_queue_name, null, (Map<String, Object>) obj);
			MonitorUtils.collect("MESSAGE_REPORT_MS", (Map<String, Object>) obj);
		}
	});

	/**
	 * MO entries are only queued; unlike answers and reports, no metric is collected here.
	 */
	FixThreadPool m_mo_fix_thread_pool = new FixThreadPool(16, new FixThreadPool.IHandle() {
		@Override
		public void run(Object obj) {
			EventUtils.add(m_mo_message_queue_name, null, (Map<String, Object>) obj);
		}
	});

	public String getId() {
		return m_id;
	}

	/**
	 * A new id changes the gwSvcId stamped on later entries, but the value already collected by
	 * start is not updated.
	 */
	public void setId(String id) {
		this.m_id = id;
	}
}
