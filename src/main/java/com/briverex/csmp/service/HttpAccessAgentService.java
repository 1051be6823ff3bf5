/*
 * Runs an embedded Jetty server whose servlets are built by reflection from config, and routes the
 * message events that pass through this access service. send posts MO and report data to per-user
 * callback URLs and, on a "Succ" reply, passes the entry to onEvent. onEvent sends inbound data,
 * answers and link-status changes to configured named queues, and parks poll-mode sends in
 * wait-answer storages. The service puts itself in config under ComunicationService, so handlers
 * and CheckURLProcess can call send and onEvent. init must come before start, which starts the
 * server and the URL checker.
 */
package com.briverex.csmp.service;

import com.briverex.csmp.model.sms.BaseModel;
import com.briverex.csmp.service.access.http.CheckURLProcess;
import com.briverex.csmp.service.access.http.IHttpHandle;
import com.briverex.csmp.service.access.http.v2.WisdomHttp;
import com.briverex.csmp.service.user.UserUtils;
import com.ws.cedf.config.ConfigUtils;
import com.ws.cedf.event.EventUtils;
import com.ws.cedf.monitor.MonitorUtils;
import com.ws.cedf.service.IService;
import com.ws.cedf.service.ServiceUtils;
import com.ws.commons.utils.HttpRequestUtils;
import com.ws.commons.utils.ReflectUtils;
import com.ws.commons.utils.XmlUtils;
import com.ws.log.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class HttpAccessAgentService implements IService, IComunicationService {

	private static final String PUSH_RESULT_SUCC = "Succ";
	private final static String PARAM_PORT = "Port";
	private final static String PARAM_HTTPHANDLERS = "HttpHandlers";
	private final static String PARAM_HTTPHANDLER = "HttpHandler";
	private final static String PARAM_ID = "id";
	private final static String PARAM_MESSAGEWAITINGPROCESSQUEUE ="MessageWaitingProcessQueue";
	private final static String PARAM_USER_LINK_STATUS_CHANGE_QUEUE="UserLinkStatusChangeQueue";
	private final static String PARAM_MOMESSAGEANSWERWAITINGPROCESSQUEUE="MoMessageAnswerWaitingProcessQueue";
	private final static String PARAM_MOWAITANSWERSTORAGESERVICE="MoWaitAnswerStorageService";
	private final static String PARAM_REPORTANSWERWAITINGPROCESSQUEUE="ReportAnswerWaitingProcessQueue";
	private final static String PARAM_REPORTWAITINGANSWERSTORAGESERVICE="ReportWaitingAnswerStorageService";
	private final static String PARAM_USECACHEQUEUEUSERS="UseCacheQueueUsers";
	private final static String PARAM_MESSAGECACHEQUEUE="MessageCacheQueue";
	private final static String FLOW_FIELD = "field";

	private int m_port = 8080;
	private Server m_server;
	private ServletContextHandler m_context;

	private String m_id;
	private String m_user_link_status_change_queue_name;
	private CheckURLProcess m_chackURL;

	private String m_message_waiting_process_queue;
	private String m_messgae_cache_queue;
	private String m_momessage_wait_answer_service_name;
	private String m_momessage_answer_wait_process_queue_name;
	private String m_report_wait_answer_service_name;
	private String m_report_answer_wait_process_queue_name;
	/**
	 * Used as a set of user ids, with key and value both the id. Members have their MT data sent
	 * to the cache queue instead of the normal process queue.
	 */
	private Map<String,String> m_user_ues_cache_queue = new ConcurrentHashMap<String,String>();

	@Override
	public void init(Map<String, Object> config) {
		// The caller's config map is changed here, so the CheckURLProcess built from it at the end
		// of init also gets this service.
		config.put("ComunicationService", this);
		String port = (String) config.get(PARAM_PORT);
		if ((port == null) || (port.isEmpty())) {
			throw new RuntimeException("HttpAccessAgentService::init:Port cannot be empty!");
		}
		try {
			// Unlike a missing queue name, a bad port is logged and then rethrown, so init fails.
			m_port = Integer.valueOf(port);
		} catch (Exception e) {
			LogUtils.warn(e);
			throw new RuntimeException("HttpAccessAgentService::init:Invalid Port");
		}
		String queue_name = (String) config.get(PARAM_USER_LINK_STATUS_CHANGE_QUEUE);
		if ((queue_name == null) || (queue_name.isEmpty())) {
			throw new RuntimeException("HttpAccessAgentService::init:UserLinkStatusChangeQueue cannot be empty!");
		}else{
			m_user_link_status_change_queue_name = queue_name;
		}
		queue_name = (String)config.get(PARAM_MESSAGEWAITINGPROCESSQUEUE);
		if ((queue_name == null) || (queue_name.isEmpty())) {
			throw new RuntimeException("HttpAccessAgentService::init:MessageWaitingProcessQueue cannot be empty!");
		}else{
			m_message_waiting_process_queue = queue_name;
		}
		queue_name = (String)config.get(PARAM_MOMESSAGEANSWERWAITINGPROCESSQUEUE);
		if ((queue_name == null) || (queue_name.isEmpty())){
			throw new RuntimeException("ReceiveMoHandler::init:MoMessageAnswerWaitingProcessQueue cannot be empty!");
		}else{
			m_momessage_answer_wait_process_queue_name = queue_name;
		}
		String wait_answer_storage_name = (String)config.get(PARAM_MOWAITANSWERSTORAGESERVICE);
		if((wait_answer_storage_name == null) || (wait_answer_storage_name.isEmpty())){
			throw new RuntimeException("ReceiveMoHandler::init:MoWaitAnswerStorageService cannot be empty!");
		}else{
			m_momessage_wait_answer_service_name = wait_answer_storage_name;
		}
		queue_name = (String)config.get(PARAM_REPORTANSWERWAITINGPROCESSQUEUE);
		if ((queue_name == null) || (queue_name.isEmpty())){
			throw new RuntimeException("ReceiveMoHandler::init:ReportAnswerWaitingProcessQueue cannot be empty!");
		}else{
			m_report_answer_wait_process_queue_name = queue_name;
		}
		queue_name = (String)config.get(PARAM_MESSAGECACHEQUEUE);
		if ((queue_name == null) || (queue_name.isEmpty())){
			throw new RuntimeException("ReceiveMoHandler::init:ReportAnswerWaitingProcessQueue cannot be empty!");
		}else{
			m_messgae_cache_queue = queue_name;
		}
		
		// Optional and pipe-separated: "u1|u2" adds u1 and u2. An absent or empty value routes
		// every user to the normal queue.
		String temp = (String)config.get(PARAM_USECACHEQUEUEUSERS);
		if((temp != null) && !temp.isEmpty()){
			String[] users = temp.split("\\|");
			for(String user:users){
				m_user_ues_cache_queue.put(user,user);
			}
		}
		wait_answer_storage_name = (String)config.get(PARAM_REPORTWAITINGANSWERSTORAGESERVICE);
		if((wait_answer_storage_name == null) || (wait_answer_storage_name.isEmpty())){
			throw new RuntimeException("ReceiveMoHandler::init:ReportWaitAnswerStorageService cannot be empty!");
		}else{
			m_report_wait_answer_service_name = wait_answer_storage_name;
		}
		m_id = (String) config.get(PARAM_ID);

		// A single root context without sessions; each handler is mounted on it at its own
		// HttpPath.
		this.m_server = new Server(m_port);
		m_context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		m_context.setContextPath("/");
		m_server.setHandler(m_context);
		@SuppressWarnings("unchecked")
		Object handlers = ((Map<String, Object>) config.get(PARAM_HTTPHANDLERS)).get(PARAM_HTTPHANDLER);
		// HttpHandler is required; the message text names a different setting.
		if(handlers == null){
			throw new RuntimeException("HttpAccessAgentService::init:SendMessageQueue cannot be empty!");
		}
		try {
			if (handlers instanceof List){
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> handls_config = (List<Map<String, Object>>)handlers;
				for (Map<String, Object> sub_config : handls_config) {
					addhanler(sub_config);
				}
			}else if (handlers instanceof Map){
				@SuppressWarnings("unchecked")
				Map<String,Object> handls_config = (Map<String,Object>)handlers;
				addhanler(handls_config);
			}else{
				Map<String,Object> temp_config = new HashMap<String,Object>();
				temp_config.put("class", (String)handlers);
				temp_config.put("HttpPath", "/*");
				addhanler(temp_config);
			}
		} catch (Exception e) {
			LogUtils.warn(e);
			throw new RuntimeException(e);
		}
		// Built after the servlets are registered; start runs it after the server starts.
		m_chackURL = new CheckURLProcess(config);
	}

	/**
	 * The class must implement both IHttpHandle and Servlet. It is initialised with this service
	 * and ServiceId added to its config before it is registered under HttpPath. m_id is set before
	 * the handlers are added, so it is present.
	 */
	private void addhanler(Map<String, Object> config) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		String clazz = (String) config.get("class");
		String http_path = (String) config.get("HttpPath");
		Object object = ReflectUtils.newObject(clazz);
		config.put("ComunicationService", this);
		config.put("ServiceId", m_id);
		((IHttpHandle)object).init(config);

		m_context.addServlet(new ServletHolder((Servlet) object), http_path);
	}

	@Override
	public boolean send(Map<String, Object> entry) {
		entry.put("eventType", BaseModel.EVENTTYPE_SEND_DATA);
		if(entry.get("dataType").equals("MO")){
			String userid = (String) entry.get("userId");
			String result = HttpRequestUtils.sendPost(UserUtils.getMoCallbackUrl(userid), WisdomHttp.getMoString(entry), false);
			if (result.trim().equalsIgnoreCase(PUSH_RESULT_SUCC)){
				onEvent(entry);
			}
			return true;
		}else if (entry.get("dataType").equals("RPT")){
			String userid = (String) entry.get("userId");
			String result = HttpRequestUtils.sendPost(UserUtils.getReportCallbackUrl(userid), WisdomHttp.getReportString(entry), false);
			if (result.trim().equalsIgnoreCase(PUSH_RESULT_SUCC)){
				MonitorUtils.collect("MESSAGE_REPORTSEND",entry);
				onEvent(entry);
			}
			return true;
		}
		return false;
	}

	@Override
	public void onEvent(Map<String,Object> entry){
		entry.put("ServiceId",m_id);
		String event_type = (String)entry.get("eventType");
		if(event_type.equals(BaseModel.EVENTTYPE_SEND_DATA)){
			String link_type = (String) entry.get("dataType");
			link_type.equals("MT");
			if(link_type.equals("MO")){
				String send_mode = (String)entry.get("sendMode");
				// Poll mode raises the send count: "2" becomes "3", and a missing count becomes
				// "1". The entry is then stored by msgId in the MO wait-answer storage until an
				// answer arrives.
				if((send_mode != null) && (!send_mode.isEmpty()) && (send_mode.equals("poll"))){
					int sendtimes = Integer.valueOf((String)entry.get("msgSndTimes") == null ? "0":(String)entry.get("msgSndTimes"));
					entry.put("msgSndTimes",String.valueOf(sendtimes+1));
					entry.put("lastSendTime",String.valueOf(System.currentTimeMillis()));
					entry.put("accSvcId",m_id);
					entry.put("msgStat","waitingMoAnswer");
					IMapStorage<String, Map<String, Object>> mo_message_waiting_answer_storage=(IMapStorage<String,Map<String,Object>>)ServiceUtils.getService(m_momessage_wait_answer_service_name);
					mo_message_waiting_answer_storage.put((String)entry.get("msgId"),entry);
				}else{
					// Without poll mode the push counts as answered at once. A synthetic MA answer
					// goes back through onEvent's rcvData branch to the MO answer queue.
					Map<String, Object> mo_answer = new HashMap<>();
					mo_answer.put("eventType","rcvData");
					mo_answer.put("dataType","MA");
					mo_answer.put("ansRcvTime",String.valueOf(System.currentTimeMillis()));
					mo_answer.put("ansStat","Succ");
					mo_answer.put("feeCount",entry.get("feeCount"));
					mo_answer.put("gwMsgId",entry.get("gwMsgId"));
					mo_answer.put("msgId",entry.get("msgId"));
					mo_answer.put("userId",entry.get("userId"));
					onEvent(mo_answer);
				}
			}

			if(link_type.equals("RPT")){
				String send_mode = (String)entry.get("sendMode");
				if((send_mode != null) && (!send_mode.isEmpty()) && (send_mode.equals("poll"))){
					int sendtimes = Integer.valueOf((String)entry.get("rptSndTimes") == null ? "0":(String)entry.get("rptSndTimes"));
					entry.put("rptSndTimes",String.valueOf(sendtimes+1));
					entry.put("lastSendTime",String.valueOf(System.currentTimeMillis()));
					entry.put("accSvcId",m_id);
					// The first send time is set only once and kept on later resends, unlike
					// lastSendTime.
					String rpt_first_send_time = entry.get("rptFstSndTime") == null ? String.valueOf(System.currentTimeMillis()):(String)entry.get("rptFstSndTime");
					entry.put("rptFstSndTime",rpt_first_send_time);
					entry.put("msgStat","waitingReportAnswer");
					IMapStorage<String,Map<String,Object>> report_waiting_answer_storage = (IMapStorage<String,Map<String,Object>>)ServiceUtils.getService(m_report_wait_answer_service_name);
					report_waiting_answer_storage.put((String)entry.get("msgId"),entry);
				}else{
					// Without poll mode a synthetic RA answer is routed, which lands on the report
					// answer queue with its receive time.
					Map<String,Object> report_answer=new HashMap<String,Object>();
					report_answer.put("eventType","rcvData");
					report_answer.put("dataType","RA");
					report_answer.put("msgId",entry.get("msgId"));
					report_answer.put("userId",entry.get("userId"));
					report_answer.put("rptAnsStat","Succ");
					onEvent(report_answer);
				}
			}
		}
		if(event_type.equals("rcvData")){
			String link_type = (String) entry.get("dataType");
			if(link_type.equals("MT")){
				entry.put("accSvcId",m_id);
				entry.put("msgStat","waitingSend");
				// Every MT request is counted as one fee unit here, whatever fee count arrived.
				entry.put("feeCount","1");
				MonitorUtils.collect("USER_REQUEST",entry);
				// Users in the UseCacheQueueUsers set go to the cache queue; everyone else goes to
				// the waiting-process queue.
				String user = m_user_ues_cache_queue.get(entry.get("userId"));
				if((user == null) || user.isEmpty()){
					EventUtils.add(m_message_waiting_process_queue,"",entry);
				}else{
					LogUtils.debugFormat("cache queue add{}",m_messgae_cache_queue);
					EventUtils.add(m_messgae_cache_queue,"",entry);
					LogUtils.debugFormat("cache queue add{}:{}",m_messgae_cache_queue,LogUtils.CONTENT_SUCCESSFUL);
				}
			}
			if(link_type.equals("MA")){
				entry.put("accSvcId",m_id);
				EventUtils.add(m_momessage_answer_wait_process_queue_name,"",entry);
			}
			if(link_type.equals("RA")){
				entry.put("accSvcId",m_id);
				entry.put("rptAnsRcvTime",String.valueOf(System.currentTimeMillis()));
				EventUtils.add(m_report_answer_wait_process_queue_name,"",entry);
				MonitorUtils.collect("MESSAGE_REPORTANSWER",entry);
			}
		}
		// Each status event gets the cluster, application, protocol and service id. MT changes are
		// only reported to monitoring; MO and RPT changes are also queued.
		if(event_type.equals("linkTypeStatusChange")){
			entry.put("ClusterName",ConfigUtils.getCluster());
			entry.put("ApplicationName",ConfigUtils.getId());
			entry.put("Protocol","WisdomHttp20");
			entry.put("ServiceId",m_id);
			String link_type = (String) entry.get("linkType");
			if(link_type.equals("MT")){
				MonitorUtils.collect("USER_STATUS",entry);
			}
			if(link_type.equals("MO")){
				EventUtils.add(m_user_link_status_change_queue_name,"",entry);
				MonitorUtils.collect("USER_REQUEST",entry);
				MonitorUtils.collect("USER_STATUS",entry);
			}
			if(link_type.equals("RPT")){
				// RPT changes carry a field string built from this service id and the user id.
				entry.put("field", EventUtils.getFieldString(m_id, (String)entry.get("userId")));
				EventUtils.add(m_user_link_status_change_queue_name,"",entry);
				MonitorUtils.collect("USER_REQUEST",entry);
				MonitorUtils.collect("USER_STATUS",entry);
			}
		}
	}

	@Override
	public void start() {
		try {
			m_server.start();
		} catch (Exception e) {
			LogUtils.error(e);
			throw new RuntimeException(e);
		}
		try {
			m_chackURL.start();
		}catch (Exception e) {
			LogUtils.error(e);
			throw new RuntimeException(e);
		}
		Map<String,Object> collece_map = new HashMap<String,Object>();
		collece_map.put("accSvcId",m_id);
		MonitorUtils.collect("INFO_ACCESS_SERVICE_ID_SET",collece_map);
	}


	@Override
	public void stop() {
		if (m_server != null) {
			try {
				m_server.stop();
			} catch (Exception e) {
				LogUtils.warn(e);
			}
		}
		if(m_chackURL != null){
			try{
				m_chackURL.stop();
			}catch(Exception e){
				LogUtils.warn(e);
			}
		}
	}

	/**
	 * Loads an XML config, inits with its Service section and starts the service.
	 */
	public static void main(String[] args) throws Exception {
		@SuppressWarnings("deprecation")
		Map<String, Object> config = XmlUtils.XML2MAP("F:/Http.xml");
		HttpAccessAgentService haas = new HttpAccessAgentService();
		haas.init((Map<String, Object>) config.get("Service"));
		haas.start();
	}

	@Override
	public <T> T getSomeAttribute(Map<String, Object> entry, String... others) {
		return null;
	}
}
