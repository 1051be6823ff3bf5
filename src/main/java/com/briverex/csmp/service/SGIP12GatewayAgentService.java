/*
 * Connects an SGIP client plugin to the event queues named in config for one gateway. init reads
 * and checks the queue names and the id, builds the plugin from the same config map and registers
 * this object with it; start then starts the plugin and a daemon timer, so init must run first.
 * Outgoing maps pass through send to the plugin only while it reports the link available. Incoming
 * maps reach onEvent, which stamps receive time and service id and hands answers, reports and MO
 * messages to separate pools that push them onto their queues. Every 30 seconds the timer builds a
 * link status entry and feeds it back through onEvent, and stop shuts down timer, pools and plugin
 * in that order.
 */
package com.briverex.csmp.service;

import com.bl.Concurrent.FixThreadPool;
import com.briverex.ump.messageplugin.sgip.SGIPClientPlugin;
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

public class SGIP12GatewayAgentService implements IService, IComunicationService {
    public static final String ORIGINAL_ANSWER = "originalAnswer";
    public static final String ANSWER_TYPE = "answerType";
    private static final String PARAM_MO_MESSAGE_QUEUE = "MoMessageQueue";
    private static final String PARAM_MESSAGE_REPORT_QUEUE = "MessageReportQueue";
    private static final String PARAM_MESSAGE_ANSWER_QUEUE = "MessageAnswerQueue";
    private static final String PARAM_CONFIG_NAME = "ConfigFileName";
    private static final String PARAM_GATEWAY_LINK_STATUS_CHANGE_WAITING_PROCESS_QUEUE = "GatewayLinkStatusChangeWaitingProcessQueue";
    private static final String PARAM_ID = "id";
    /**
     * Null until init; before that, send logs the failure and returns false, while start and
     * getSomeAttribute throw NullPointerException.
     */
    private SGIPClientPlugin m_sgipPlugin = null;
    private String m_message_answer_queue_name;
    private String m_message_report_queue_name;
    private String m_mo_message_queue_name;
    private String m_config_name;
    private String m_gateway_link_status_change_waiting_process_queue;
    private String m_id;
    static AtomicInteger count = new AtomicInteger(0);
    static Long begin = null;
    /**
     * A daemon timer made once per instance, so it does not hold the JVM open; once stop cancels
     * it, a later start on the same instance fails in schedule with IllegalStateException.
     */
    private Timer m_timer;

    public SGIP12GatewayAgentService() {
        this.m_timer = new Timer(this.getClass().getSimpleName(), true);
    }

    /**
     * Returns true only when the plugin reports this map's link available and both the hand-off
     * and the metric succeed.
     */
    @Override
    public boolean send(Map<String, Object> data) {
        try {
            if (this.m_sgipPlugin.isAvailable(data)) {
                data.put("gwSvcId", this.m_id);
                this.m_sgipPlugin.receiveMessage(data);
                MonitorUtils.collect("MESSAGE_SUBMIT_MS", data);
                return true;
            }
            // block until the link is available again; the message itself is not submitted
            while (!this.m_sgipPlugin.isAvailable(data)) {
                try {
                    // Rechecks with the same map every 5 seconds, holding the calling thread for
                    // as long as the link stays down.
                    TimeUnit.SECONDS.sleep(5);
                }
                catch (Exception ex) {
                	return false;
                }
             }
            // Getting here means the link came back, yet the result is false, so delivering this
            // map takes another send.
            return false;
        }
        catch (Exception e) {
        	// Any exception from the availability check, the plugin or the metric ends in false;
        	// if only the metric throws, receiveMessage has already been called despite the false.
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
     * Each map given to exec is pushed onto the answer queue with a null key and then counted as
     * MESSAGE_ANSWER_MS; the queue name is read when the task runs, so init must have set it
     * before any answer arrives.
     */
    FixThreadPool m_answer_fix_thread_pool = new FixThreadPool(16, new FixThreadPool.IHandle() {
        @Override
        public void run(final Object param) {
            EventUtils.add(SGIP12GatewayAgentService.this.m_message_answer_queue_name, null, (Map)param);
            MonitorUtils.collect("MESSAGE_ANSWER_MS", (Map)param);
        }
    });
    /**
     * Works like the answer pool, but for reports; onEvent has already counted MESSAGE_REPORT_SM
     * before the hand-off, so each report yields both metrics.
     */
    FixThreadPool m_report_fix_thread_pool = new FixThreadPool(16, new FixThreadPool.IHandle() {
        @Override
        public void run(final Object param) {
            EventUtils.add(SGIP12GatewayAgentService.this.m_message_report_queue_name, null, (Map)param);
            MonitorUtils.collect("MESSAGE_REPORT_MS", (Map)param);
        }
    });
    FixThreadPool m_mo_fix_thread_pool = new FixThreadPool(16, new FixThreadPool.IHandle() {
        @Override
        public void run(final Object param) {
            EventUtils.add(SGIP12GatewayAgentService.this.m_mo_message_queue_name, null, (Map)param);
        }
    });

    /**
     * Null or empty maps are ignored, as are event and data types not matched below, with nothing
     * logged.
     */
    @Override
    public void onEvent(final Map<String, Object> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        // A non-String eventType throws ClassCastException out of onEvent, since this cast sits
        // outside every try.
        final String eventType = (String)data.get("eventType");
        if ("rcvData".equals(eventType)) {
            final String dataType = (String)data.get("dataType");
            if ("MA".equals(dataType)) {
                try {
                    // The receive time is stamped only when absent, so a time already set upstream
                    // is kept; the value is System.currentTimeMillis() as a decimal string.
                    if (null == data.get("ansRcvTime")) {
                        data.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
                    }
                    data.put("gwSvcId", this.m_id);
                    final String answer_type = (String)data.get("answerType");
                    // An originalAnswer is only counted as MESSAGE_ANSWER_SM and is never queued;
                    // any other answerType, null included, goes through the answer pool to the
                    // queue.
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
                    // rptFrom is overwritten with "0" on every report, whatever the map held
                    // before.
                    data.put("rptFrom", "0");
                    data.put("gwSvcId", this.m_id);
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
            data.put("Protocol", "SGIP12");
            data.put("ServiceId", this.m_id);
            // A missing linkType throws NullPointerException out of onEvent, as this branch has no
            // try; entries built by the timer always set it.
            final String link_type = (String)data.get("linkType");
            // Only MT status is queued (with key "") and collected here; because the timer has
            // already collected the same entry, each tick records MT's GATEWAY_STATUS twice.
            if (link_type.equals("MT")) {
                EventUtils.add(this.m_gateway_link_status_change_waiting_process_queue, "", data);
                MonitorUtils.collect("GATEWAY_STATUS", data);
            }
            if (link_type.equals("MO")) {}
            if (link_type.equals("RPT")) {}
        }
    }

    /**
     * Checks keys in a fixed order (id, answer, report, MO, config file name, link status queue)
     * and throws on the first one that is missing or empty; fields read before the failure stay
     * set, and a value that is not a String throws ClassCastException instead.
     */
    @Override
    public void init(final Map<String, Object> config) {
    	LogUtils.debugFormat("%s\t%s\t%s", getClass().getSimpleName(), "INIT", "successful");
        if (config == null || config.isEmpty()) {
            throw new RuntimeException("SGIP12GatewayAgentService config is null");
        }
        this.m_id = (String)config.get("id");
        if (this.m_id == null || this.m_id.isEmpty()) {
            throw new RuntimeException(String.format("SGIP12GatewayAgentService config <%s> is null", "id"));
        }
        this.m_message_answer_queue_name = (String)config.get("MessageAnswerQueue");
        if (this.m_message_answer_queue_name == null || this.m_message_answer_queue_name.isEmpty()) {
            throw new RuntimeException(String.format("SGIP12GatewayAgentService config <%s> is null", "MessageAnswerQueue"));
        }
        this.m_message_report_queue_name = (String)config.get("MessageReportQueue");
        if (this.m_message_report_queue_name == null || this.m_message_report_queue_name.isEmpty()) {
            throw new RuntimeException(String.format("SGIP12GatewayAgentService config <%s> is null", "MessageReportQueue"));
        }
        this.m_mo_message_queue_name = (String)config.get("MoMessageQueue");
        if (this.m_mo_message_queue_name == null || this.m_mo_message_queue_name.isEmpty()) {
            throw new RuntimeException(String.format("SGIP12GatewayAgentService config <%s> is null", "MoMessageQueue"));
        }
        this.m_config_name = (String)config.get("ConfigFileName");
        if (this.m_config_name == null || this.m_config_name.isEmpty()) {
            throw new RuntimeException(String.format("SGIP12GatewayAgentService config <%s> is null", "ConfigFileName"));
        }
        this.m_gateway_link_status_change_waiting_process_queue = (String)config.get("GatewayLinkStatusChangeWaitingProcessQueue");
        if (this.m_gateway_link_status_change_waiting_process_queue == null || this.m_gateway_link_status_change_waiting_process_queue.isEmpty()) {
            throw new RuntimeException(String.format("SGIP12GatewayAgentService config <%s> is null", "GatewayLinkStatusChangeWaitingProcessQueue"));
        }
        (this.m_sgipPlugin = new SGIPClientPlugin(config)).regHandler(this);
        this.m_sgipPlugin.init();
    }

    @Override
    public void start() {
        // The plugin starts before the timer, whose first check runs at once with delay 0.
        this.m_sgipPlugin.start();
        final Map<String, Object> collece_map = new HashMap<String, Object>();
        collece_map.put("gwSvcId", this.m_id);
        MonitorUtils.collect("INFO_GATEWAY_SERVICE_ID_SET", collece_map);
        // Timer.schedule is fixed-delay: the first run happens now, and each later run comes about
        // 30000 ms (30 s) after the previous one began.
        this.m_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Only the MT status depends on this check; MO and RPT are always reported On.
                    final boolean isavailable = SGIP12GatewayAgentService.this.m_sgipPlugin.isAvailable(null);
                    final Map<String, Object> entry = new HashMap<String, Object>();
                    entry.put("eventType", "linkTypeStatusChange");
                    entry.put("ClusterName", ConfigUtils.getCluster());
                    entry.put("ApplicationName", ConfigUtils.getId());
                    entry.put("Protocol", "SGIP12");
                    entry.put("ServiceId", SGIP12GatewayAgentService.this.m_id);
                    if (isavailable) {
                        entry.put("status", "On");
                    }
                    else {
                        entry.put("status", "Off");
                    }
                    // One map is reused for all three link types by overwriting linkType and
                    // status; each one is collected as GATEWAY_STATUS and then passed to onEvent.
                    entry.put("linkType", "MT");
                    MonitorUtils.collect("GATEWAY_STATUS", entry);
                    SGIP12GatewayAgentService.this.onEvent(entry);
                    entry.put("linkType", "MO");
                    entry.put("status", "On");
                    MonitorUtils.collect("GATEWAY_STATUS", entry);
                    SGIP12GatewayAgentService.this.onEvent(entry);
                    entry.put("linkType", "RPT");
                    entry.put("status", "On");
                    MonitorUtils.collect("GATEWAY_STATUS", entry);
                    SGIP12GatewayAgentService.this.onEvent(entry);
                }
                catch (Exception e) {
                	// Catching here keeps the task alive, because an exception escaping a
                	// TimerTask ends the Timer thread and cancels all later checks.
                	LogUtils.warnFormat("检查网关{}的状态时，发送异常{}", SGIP12GatewayAgentService.this.m_id, e);
                }
            }
        }, 0L, 30000L);
    }

    /**
     * Each step has its own try so that a failure does not skip the next; the timer goes first so
     * no status check runs while the pools and plugin stop. Before init, the plugin call's
     * NullPointerException is swallowed.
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
            this.m_sgipPlugin.stop();
        }
        catch (Exception ex) {}
    }

	/**
	 * Returns the plugin's fee count for params, cast unchecked to the caller's T, so a mismatched
	 * T fails with ClassCastException at the caller; the some arguments do not affect the result.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getSomeAttribute(Map<String, Object> params, String... some) {
		 return (T) (this.m_sgipPlugin.getFeeCount(params));
    }
	
}
