/*
 * Ties the SMGP30 client plugin to the event queues that config names, for one gateway id. After
 * init has validated the config and built and registered the plugin, start runs the plugin and a
 * 30-second daemon timer. send passes outgoing maps to the plugin while its link is up; maps
 * arriving in onEvent are stamped and handed by kind to pools that queue answers, reports and MO
 * messages. Link status from the timer also goes through onEvent, where all three link types are
 * queued for status processing. stop cancels the timer, then the pools, then the plugin.
 */
package com.briverex.csmp.service;

import com.bl.Concurrent.FixThreadPool;
import com.briverex.ump.messageplugin.smgp30client.SMGP30ClientPlugin;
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
 * m_id identifies the gateway; it is copied as gwSvcId onto data maps and as ServiceId onto link
 * status maps.
 */
public class SMGP30GatewayAgentService implements IService, IComunicationService {
    /**
     * The routing in onEvent uses matching string literals rather than these two constants, so
     * both have to change together.
     */
    public static final String ORIGINAL_ANSWER = "originalAnswer";
    public static final String ANSWER_TYPE = "answerType";
    /**
     * Names of the config entries that init insists on; init reads them by equal literal strings.
     */
    private static final String PARAM_MO_MESSAGE_QUEUE = "MoMessageQueue";
    private static final String PARAM_MESSAGE_REPORT_QUEUE = "MessageReportQueue";
    private static final String PARAM_MESSAGE_ANSWER_QUEUE = "MessageAnswerQueue";
    private static final String PARAM_CONFIG_NAME = "ConfigFileName";
    private static final String PARAM_GATEWAY_LINK_STATUS_CHANGE_WAITING_PROCESS_QUEUE = "GatewayLinkStatusChangeWaitingProcessQueue";
    private static final String PARAM_ID = "id";
    /**
     * Assigned in init; calling send before init logs the NullPointerException and returns false.
     */
    private SMGP30ClientPlugin m_smgpPlugin = null;
    private String m_message_answer_queue_name;
    private String m_message_report_queue_name;
    private String m_mo_message_queue_name;
    private String m_config_name;
    private String m_id;
    private String m_gateway_link_status_change_waiting_process_queue;
    static AtomicInteger count = new AtomicInteger(0);
    static Long begin = null;
    /**
     * Created in the constructor rather than in start, so once stop cancels it this instance
     * cannot be started again: schedule throws IllegalStateException.
     */
    private Timer m_timer;

    public SMGP30GatewayAgentService() {
        this.m_timer = new Timer(this.getClass().getSimpleName(), true);
    }

    /**
     * true means the plugin has taken the map; false can come from a down link, an interrupt, or
     * an exception anywhere in the call.
     */
    @Override
    public boolean send(Map<String, Object> data) {
        try {
            if (this.m_smgpPlugin.isAvailable(data)) {
                data.put("gwSvcId", this.m_id);
                this.m_smgpPlugin.receiveMessage(data);
                MonitorUtils.collect("MESSAGE_SUBMIT_MS", data);
                return true;
            }
            // block until the link is available again; the message itself is not submitted
            while (!this.m_smgpPlugin.isAvailable(data)) {
                try {
                    // If the link is down for a minute, the loop checks about 12 more times before
                    // returning.
                    TimeUnit.SECONDS.sleep(5);
                }
                catch (Exception ex) {
                	return false;
                }
             }
            // On this path the map is left untouched, without gwSvcId.
            return false;
        }
        catch (Exception e) {
        	LogUtils.warn(e);
		}
		return false;
    }

    FixThreadPool m_mt_fix_thread_pool = new FixThreadPool(16, new FixThreadPool.IHandle() {
        @Override
        public void run(final Object param) {
        }
    });
    /**
     * Answer maps are queued with a null key, then counted as MESSAGE_ANSWER_MS on the pool side.
     */
    FixThreadPool m_answer_fix_thread_pool = new FixThreadPool(16, new FixThreadPool.IHandle() {
        @Override
        public void run(final Object param) {
            EventUtils.add(SMGP30GatewayAgentService.this.m_message_answer_queue_name, null, (Map)param);
            MonitorUtils.collect("MESSAGE_ANSWER_MS", (Map)param);
        }
    });
    /**
     * Report maps are queued the same way and counted as MESSAGE_REPORT_MS.
     */
    FixThreadPool m_report_fix_thread_pool = new FixThreadPool(16, new FixThreadPool.IHandle() {
        @Override
        public void run(final Object param) {
            EventUtils.add(SMGP30GatewayAgentService.this.m_message_report_queue_name, null, (Map)param);
            MonitorUtils.collect("MESSAGE_REPORT_MS", (Map)param);
        }
    });
    /**
     * The MO queue name is read when each task runs, so init must have set it before the plugin
     * delivers MO data.
     */
    FixThreadPool m_mo_fix_thread_pool = new FixThreadPool(16, new FixThreadPool.IHandle() {
        @Override
        public void run(final Object param) {
            EventUtils.add(SMGP30GatewayAgentService.this.m_mo_message_queue_name, null, (Map)param);
        }
    });

    @Override
    public void onEvent(final Map<String, Object> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        // eventType decides between incoming data and link status; any other value leaves the map
        // untouched.
        final String eventType = (String)data.get("eventType");
        if ("rcvData".equals(eventType)) {
            final String dataType = (String)data.get("dataType");
            if ("MA".equals(dataType)) {
                try {
                    // For example, an answer that arrives without ansRcvTime gets the current
                    // epoch milliseconds as a string, while one that already has it keeps it.
                    if (null == data.get("ansRcvTime")) {
                        data.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
                    }
                    data.put("gwSvcId", this.m_id);
                    final String answer_type = (String)data.get("answerType");
                    // The check calls equals on the constant string, so a null answerType does not
                    // throw and is sent to the pool.
                    if ("originalAnswer".equals(answer_type)) {
                        MonitorUtils.collect("MESSAGE_ANSWER_SM", data);
                    }
                    else {
                        this.m_answer_fix_thread_pool.exec(data);
                    }
                }
                catch (Exception e) {
                    LogUtils.warn(e);
                }
            }
            else if ("RPT".equals(dataType)) {
                try {
                    if (null == data.get("rptRcvTime")) {
                        data.put("rptRcvTime", String.valueOf(System.currentTimeMillis()));
                    }
                    data.put("rptFrom", "0");
                    data.put("gwSvcId", this.m_id);
                    // The report is counted as MESSAGE_REPORT_SM on the calling thread before the
                    // pool hand-off, and it already carries gwSvcId by then.
                    MonitorUtils.collect("MESSAGE_REPORT_SM", data);
                    this.m_report_fix_thread_pool.exec(data);
                }
                catch (Exception e) {
                    LogUtils.warn(e);
                }
            }
            else if ("MO".equals(dataType)) {
                try {
                    if (null == data.get("msgRcvTime")) {
                        data.put("msgRcvTime", String.valueOf(System.currentTimeMillis()));
                    }
                    data.put("gwSvcId", this.m_id);
                    this.m_mo_fix_thread_pool.exec(data);
                }
                catch (Exception e) {
                    LogUtils.warn(e);
                }
            }
        }
        else if ("linkTypeStatusChange".equals(eventType)) {
            data.put("ClusterName", ConfigUtils.getCluster());
            data.put("ApplicationName", ConfigUtils.getId());
            // This branch tags the map with Protocol "SMGP30", the same value the timer task below
            // builds the entry with.
            data.put("Protocol", "SMGP30");
            data.put("ServiceId", this.m_id);
            // A link status map without linkType throws NullPointerException at the equals calls,
            // and nothing here catches it.
            final String link_type = (String)data.get("linkType");
            // Each of MT, MO and RPT is queued with key "" and collected; together with the
            // timer's own collect calls, one tick records GATEWAY_STATUS six times and queues
            // three maps.
            if (link_type.equals("MT")) {
                EventUtils.add(this.m_gateway_link_status_change_waiting_process_queue, "", data);
                MonitorUtils.collect("GATEWAY_STATUS", data);
            }
            if (link_type.equals("MO")) {
                EventUtils.add(this.m_gateway_link_status_change_waiting_process_queue, "", data);
                MonitorUtils.collect("GATEWAY_STATUS", data);
            }
            if (link_type.equals("RPT")) {
                EventUtils.add(this.m_gateway_link_status_change_waiting_process_queue, "", data);
                MonitorUtils.collect("GATEWAY_STATUS", data);
            }
        }
    }

    /**
     * Required keys are checked in a fixed order, and the first missing or empty one ends init
     * with a RuntimeException naming it; nothing set before that point is undone.
     */
    @Override
    public void init(final Map<String, Object> config) {
        if (config == null || config.isEmpty()) {
            throw new RuntimeException("SMGP30GatewayAgentService config is null");
        }
        this.m_id = (String)config.get("id");
        if (this.m_id == null || this.m_id.isEmpty()) {
            throw new RuntimeException(String.format("SMGP30GatewayAgentService config <%s> is null", "id"));
        }
        this.m_message_answer_queue_name = (String)config.get("MessageAnswerQueue");
        if (this.m_message_answer_queue_name == null || this.m_message_answer_queue_name.isEmpty()) {
            throw new RuntimeException(String.format("SMGP30GatewayAgentService config <%s> is null", "MessageAnswerQueue"));
        }
        this.m_message_report_queue_name = (String)config.get("MessageReportQueue");
        if (this.m_message_report_queue_name == null || this.m_message_report_queue_name.isEmpty()) {
            throw new RuntimeException(String.format("SMGP30GatewayAgentService config <%s> is null", "MessageReportQueue"));
        }
        this.m_mo_message_queue_name = (String)config.get("MoMessageQueue");
        if (this.m_mo_message_queue_name == null || this.m_mo_message_queue_name.isEmpty()) {
            throw new RuntimeException(String.format("SMGP30GatewayAgentService config <%s> is null", "MoMessageQueue"));
        }
        this.m_config_name = (String)config.get("ConfigFileName");
        if (this.m_config_name == null || this.m_config_name.isEmpty()) {
            throw new RuntimeException(String.format("SMGP30GatewayAgentService config <%s> is null", "ConfigFileName"));
        }
        this.m_gateway_link_status_change_waiting_process_queue = (String)config.get("GatewayLinkStatusChangeWaitingProcessQueue");
        if (this.m_gateway_link_status_change_waiting_process_queue == null || this.m_gateway_link_status_change_waiting_process_queue.isEmpty()) {
            throw new RuntimeException(String.format("SMGP30GatewayAgentService config <%s> is null", "GatewayLinkStatusChangeWaitingProcessQueue"));
        }
        (this.m_smgpPlugin = new SMGP30ClientPlugin(config)).regHandler(this);
        this.m_smgpPlugin.init();
        // Logged only after the plugin's init returns, so it marks a completed init.
        LogUtils.debugFormat("%s\t%s\t%s", getClass().getSimpleName(), "INIT", "successful");
    }

    @Override
    public void start() {
        // start needs init first; without it this call throws NullPointerException and no timer is
        // scheduled.
        this.m_smgpPlugin.start();
        final Map<String, Object> collece_map = new HashMap<String, Object>();
        collece_map.put("gwSvcId", this.m_id);
        MonitorUtils.collect("INFO_GATEWAY_SERVICE_ID_SET", collece_map);
        // Fixed-delay schedule: the first check runs immediately, then about 30000 ms (30 s)
        // passes between starts.
        this.m_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // status is set once from this check and is not reset for MO and RPT, so all
                    // three link types report the same On or Off.
                    final boolean isavailable = SMGP30GatewayAgentService.this.m_smgpPlugin.isAvailable(null);
                    final Map<String, Object> entry = new HashMap<String, Object>();
                    entry.put("eventType", "linkTypeStatusChange");
                    entry.put("ClusterName", ConfigUtils.getCluster());
                    entry.put("ApplicationName", ConfigUtils.getId());
                    entry.put("Protocol", "SMGP30");
                    entry.put("ServiceId", SMGP30GatewayAgentService.this.m_id);
                    if (isavailable) {
                        entry.put("status", "On");
                    }
                    else {
                        entry.put("status", "Off");
                    }
                    // The same map is re-keyed for each link type, collected as GATEWAY_STATUS,
                    // then passed to onEvent, which adds its tags and queues it.
                    entry.put("linkType", "MT");
                    MonitorUtils.collect("GATEWAY_STATUS", entry);
                    SMGP30GatewayAgentService.this.onEvent(entry);
                    entry.put("linkType", "MO");
                    MonitorUtils.collect("GATEWAY_STATUS", entry);
                    SMGP30GatewayAgentService.this.onEvent(entry);
                    entry.put("linkType", "RPT");
                    MonitorUtils.collect("GATEWAY_STATUS", entry);
                    SMGP30GatewayAgentService.this.onEvent(entry);
                }
                catch (Exception e) {
                	// Any exception is logged with the gateway id and kept inside the task, since
                	// one escaping a TimerTask would end the Timer thread and every later check.
                	LogUtils.warnFormat("检查网关{}的状态时，发送异常{}", SMGP30GatewayAgentService.this.m_id, e);
                }
            }
        }, 0L, 30000L);
    }

    /**
     * Cancels the timer first so no new status entries arrive while the pools and plugin shut
     * down; each step's exception is swallowed so the rest still run.
     */
    @Override
    public void stop() {
        try {
            this.m_timer.cancel();
        }
        catch (Exception ex) {}
        try {
            this.m_mt_fix_thread_pool.stop();
            this.m_mo_fix_thread_pool.stop();
            this.m_report_fix_thread_pool.stop();
            this.m_answer_fix_thread_pool.stop();
        }
        catch (Exception ex) {}
        try {
            this.m_smgpPlugin.stop();
        }
        catch (Exception ex) {}
    }

	/**
	 * The result is the plugin's getFeeCount(params) cast unchecked to T; only params affects it.
	 */
	@Override
	public <T> T getSomeAttribute(Map<String, Object> params, String... some) {
		 return (T) (this.m_smgpPlugin.getFeeCount(params));
    }

}
