/*
 * Serves a polling request in which an authenticated user collects pending delivery status
 * reports. init must run before service; it reads the report queue name, a required service id,
 * the batch limit, an optional speed limiter and the communication service. service authenticates
 * and applies the speed limit. getReports then polls the queue under a key that combines the
 * service id and the user id, audits each report and formats it with WisdomHttp.getReportString.
 * After the body is written, each report acknowledgement is raised as an event and also passed to
 * monitoring.
 */
package com.briverex.csmp.service.access.http.v2;

import com.bl.limit.ISpeedLimit;
import com.briverex.csmp.model.sms.BaseModel;
import com.briverex.csmp.service.IComunicationService;
import com.briverex.csmp.service.access.http.IHttpHandle;
import com.briverex.csmp.service.user.UserUtils;
import com.ws.cedf.event.Event;
import com.ws.cedf.event.EventUtils;
import com.ws.cedf.monitor.MonitorUtils;
import com.ws.commons.utils.ReflectUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReceiveReportHandler extends HttpServlet implements IHttpHandle{


	private static final String PARAM_REPORTQUEUE = "ReportWaitingSendQueue";
	
	private static final String PARAM_MAXREPORTCOUNT = "MaxReportCount";
	
	private static final String BATCH_RESULT_DATA = "data";
	
	private static final String BATCH_RESULT_REPLYS = "replys";
	
	private static final String PARAM_SPEEDLIMIT = "SpeedLimit";
	
	private static final String PARAM_SPEEDLIMITCLASS = "class";
	
	private IComunicationService	m_comuication_service;
	
	private String m_report_wait_send_queue_name;
	
	/**
	 * Default batch size. MaxReportCount from config replaces it, and the user's max packet size
	 * overrides it per request.
	 */
	private int max_report_count = 100;

	private ISpeedLimit m_speed_limit;
	
	/**
	 * Combined with the user id by EventUtils.getFieldString to form the poll key. init rejects a
	 * missing or empty value.
	 */
	private String m_service_id;
	
	@Override
	public void init(Map<String, Object> config){
		String event_queue_name = (String)config.get(PARAM_REPORTQUEUE);
		if(null == event_queue_name || event_queue_name.isEmpty()){
			throw new RuntimeException("ReceiveReportHandler::init:ReportQueue cannot be empty!");
		}
		m_report_wait_send_queue_name = event_queue_name;
		
		String service_id = (String)config.get(WisdomHttp.HANDLER_PARAM_SERVICE_ID);
		if(null == service_id || service_id.isEmpty()){
			throw new RuntimeException("ReceiveReportHandler::init:ReportQueue cannot be empty!");
		}
		m_service_id = service_id;
		
		String max_report_count = (String)config.get(PARAM_MAXREPORTCOUNT);
		if(null != max_report_count && !max_report_count.isEmpty()){
			// Integer.valueOf throws NumberFormatException on a non-numeric value, so a bad
			// MaxReportCount fails init.
			this.max_report_count = Integer.valueOf(max_report_count);
		}
		
		@SuppressWarnings("unchecked")
		Map<String, Object> limit_config = (Map<String,Object>)config.get(PARAM_SPEEDLIMIT);
		if(null != limit_config){
			try{
				// The limiter class is named by the class key and is then initialised with the
				// whole SpeedLimit map.
				m_speed_limit = (ISpeedLimit)ReflectUtils.newObject((String)limit_config.get(PARAM_SPEEDLIMITCLASS));
			}catch(Exception e){
				throw new RuntimeException("SendMtHandler::init:SpeedLimit cannot be init!");
			}
			m_speed_limit.init(limit_config);
		}
		
		m_comuication_service = (IComunicationService)config.get("ComunicationService");
	}
	
	private Map<String,Object> getReports(String sender){
		StringBuffer sb = new StringBuffer();
		List<Map<String,Object>> replys = new LinkedList<Map<String,Object>>();
		
		String user_max_packe_size = UserUtils.getMaxPacketSize(sender);
		int report_count = max_report_count;
		if(null != user_max_packe_size && !user_max_packe_size.isEmpty()){
			try{
				report_count = Integer.valueOf(user_max_packe_size);
			}catch(Exception e){
				// An unparsable per-user value falls back to the handler default. Zero or a
				// negative value means no polls and an empty body.
				report_count = max_report_count;
			}
		}
		
		for(int i = 0;i < report_count;i++){
			// Every poll uses the same combined key. The loop ends at the first poll that returns
			// no event or an event without data.
			Event event = EventUtils.poll(m_report_wait_send_queue_name, EventUtils.getFieldString(m_service_id,sender));
			if(null != event && null != event.getData()){
				Map<String,Object> report = event.getData();
				// Tags the report as outbound data sent in poll mode before the audit call sees
				// it. The same map is then formatted into the body.
				report.put("eventType", BaseModel.EVENTTYPE_SEND_DATA);
				report.put("dataType", "RPT");
				report.put("sendMode", "poll");
				//审计
				m_comuication_service.onEvent(report);
				
				sb.append(WisdomHttp.getReportString(report));
				
				// The report acknowledgement carries only msgId and userId with a Succ status, and
				// is held until the body has been sent.
				Map<String,Object> report_answer =  new HashMap<String,Object>();
				report_answer.put("eventType", "rcvData");
				report_answer.put("dataType", "RA");
				report_answer.put("msgId", report.get("msgId"));
				report_answer.put("userId", report.get("userId"));
				report_answer.put("rptAnsStat", "Succ");
				replys.add(report_answer);
			}else{
				break;
			}
		}
		Map<String,Object> result = new HashMap<String,Object>();
		result.put(BATCH_RESULT_REPLYS,replys);
		result.put(BATCH_RESULT_DATA,sb.toString());
		return result;
	}
	
	@Override
	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		String user_id = req.getParameter(WisdomHttp.HTTP_PARAM_USER_ID);
		String password = req.getParameter(WisdomHttp.HTTP_PARAM_PASSWORD);
		
		Map<String,String> rst = UserUtils.auth(user_id, UserUtils.getUserName(user_id), password, getRemortIP(req));
		boolean resurt = Boolean.parseBoolean(rst.get("Resurt"));
		String answer;
		List<Map<String,Object>> report_answers = null;
		if(resurt){
			//检查限流
			if(null != m_speed_limit && m_speed_limit.checkSpeedLimit(user_id, 1L, Integer.valueOf(UserUtils.getMaxRequestTimes(user_id)))){
				answer = WisdomHttp.getAnswerData(sdf.format(new Date()),"Fail","More than the maximum number of requests.");
			}else{
				//获取report（s）
				Map<String,Object> get_reports_result = getReports(user_id);
				// The body is the CRLF-terminated report lines, or an empty string when none were
				// waiting.
				answer = (String)get_reports_result.get(BATCH_RESULT_DATA);
				report_answers = (List<Map<String,Object>>)get_reports_result.get(BATCH_RESULT_REPLYS);
			}
		}else{
			answer = WisdomHttp.getAnswerData(sdf.format(new Date()),"Fail",rst.get("Desc"));
		}
		res.setCharacterEncoding("UTF-8");
		PrintWriter pw = res.getWriter();
		pw.write(answer);
		pw.flush();
		pw.close();
		
		// This runs only after the writer is closed, so a failure while getting the writer leaves
		// already polled reports unacknowledged.
		if(null != report_answers){
			for(Map<String,Object> report_answer : report_answers){
				m_comuication_service.onEvent(report_answer);
				// Each acknowledgement is both raised as an event and collected for monitoring
				// under MESSAGE_REPORTSEND.
				MonitorUtils.collect("MESSAGE_REPORTSEND", report_answer);
			}
		}
	}


	/**
	 * 获取远程地址
	 */
	public String getRemortIP(HttpServletRequest request) {  
        return request.getRemoteAddr();  
    }  
	

}
