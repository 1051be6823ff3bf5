/*
 * Serves a polling request in which an authenticated user collects pending mobile-originated
 * messages. init must run before service; it reads the queue name, batch limit, optional speed
 * limiter and communication service from a config map. service authenticates and applies the speed
 * limit. getMos then drains up to a per-user count of events from the queue, audits each through
 * the communication service and joins them into the body with WisdomHttp.getMoString. The
 * acknowledgement events built while polling are raised only after the body has been written.
 */
package com.briverex.csmp.service.access.http.v2;

import com.bl.limit.ISpeedLimit;
import com.briverex.csmp.model.sms.BaseModel;
import com.briverex.csmp.service.IComunicationService;
import com.briverex.csmp.service.access.http.IHttpHandle;
import com.briverex.csmp.service.user.UserUtils;
import com.ws.cedf.event.Event;
import com.ws.cedf.event.EventUtils;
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

public class ReceiveMoHandler extends HttpServlet implements IHttpHandle{

	private static final String PARAM_MOMESSAGEWAITINGSENDQUEUE = "MoMessageWaitingSendQueue";
	
	private static final String PARAM_MAXMOCOUNT = "MaxMoCount";
	
	private static final String BATCH_RESULT_REPLYS = "replys";

	private static final String BATCH_RESULT_DATA = "data";

	private static final String PARAM_SPEEDLIMIT = "SpeedLimit";
	
	private static final String PARAM_SPEEDLIMITCLASS = "class";
	
	private IComunicationService	m_comuication_service;
	
	private String m_momessage_wait_send_queue_name;
	
	/**
	 * Default batch size. MaxMoCount from config replaces it, and the user's max packet size
	 * overrides it per request.
	 */
	private int max_mo_count = 100;

	/**
	 * Null when config has no SpeedLimit entry, in which case service skips the rate check.
	 */
	private ISpeedLimit m_speed_limit;
	
	@Override
	public void init(Map<String, Object> config){
		String event_queue_name = (String)config.get(PARAM_MOMESSAGEWAITINGSENDQUEUE);
		if(null == event_queue_name || event_queue_name.isEmpty()){
			throw new RuntimeException("ReceiveMoHandler::init:MoMessageWaitingSendQueue cannot be empty!");
		}
		m_momessage_wait_send_queue_name = event_queue_name;
		
		String max_mo_count = (String)config.get(PARAM_MAXMOCOUNT);
		if(null != max_mo_count && !max_mo_count.isEmpty()){
			// Integer.valueOf throws NumberFormatException on a non-numeric value, so a bad
			// MaxMoCount fails init.
			this.max_mo_count = Integer.valueOf(max_mo_count);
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
	
	private Map<String,Object> getMos(String sender){
		StringBuffer sb = new StringBuffer();
		List<Map<String,Object>> replys = new LinkedList<Map<String,Object>>();
		String user_max_packe_size = UserUtils.getMaxPacketSize(sender);
		int mo_count = max_mo_count;
		if(null != user_max_packe_size && !user_max_packe_size.isEmpty()){
			try{
				mo_count = Integer.valueOf(user_max_packe_size);
			}catch(Exception e){
				// An unparsable per-user value falls back to the handler default. A value of zero
				// or below makes the loop run no times and yields an empty body.
				mo_count = max_mo_count;
			}
		}
		// Polling stops at the first empty result. For example, a limit of 100 with 3 waiting
		// messages polls 4 times and returns 3 records.
		for(int i = 0;i < mo_count;i++){
			Event event = EventUtils.poll(m_momessage_wait_send_queue_name, sender);
			if(null != event && null != event.getData()){
				Map<String,Object> mo = event.getData();
				mo.put("eventType", BaseModel.EVENTTYPE_SEND_DATA);
				mo.put("dataType", "MO");
				mo.put("sendMode", "poll");
				//审计
				m_comuication_service.onEvent(mo);
				
				sb.append(WisdomHttp.getMoString(mo));
				
				// Acknowledgement that echoes the message identifiers with a Succ status. It is
				// only collected here; service raises it.
				Map<String,Object> mo_answer = new HashMap<String,Object>();
				mo_answer.put("eventType", "rcvData");
				mo_answer.put("dataType", "MA");
				mo_answer.put("ansRcvTime", String.valueOf(System.currentTimeMillis()));
				mo_answer.put("ansStat", "Succ");
				mo_answer.put("feeCount", mo.get("feeCount"));
				mo_answer.put("gwMsgId", mo.get("gwMsgId"));
				mo_answer.put("msgId", mo.get("msgId"));
				mo_answer.put("userId", mo.get("userId"));
				replys.add(mo_answer);
				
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
		
		// The auth result is a string map whose Resurt value parses as a boolean and whose Desc
		// text is echoed in the Fail reply.
		Map<String,String> rst = UserUtils.auth(user_id, UserUtils.getUserName(user_id), password, getRemortIP(req));
		boolean resurt = Boolean.parseBoolean(rst.get("Resurt"));
		String answer;
		List<Map<String,Object>> mo_answers = null;
		if(resurt){
			//检查限流
			if(null != m_speed_limit && m_speed_limit.checkSpeedLimit(user_id, 1L, Integer.valueOf(UserUtils.getMaxRequestTimes(user_id)))){
				answer = WisdomHttp.getAnswerData(sdf.format(new Date()),"Fail","More than the maximum number of requests.");
			}else{
				//获取mo（s）
				Map<String,Object> get_mos_result = getMos(user_id);
				// When nothing is waiting, the body is an empty string.
				answer = (String)get_mos_result.get(BATCH_RESULT_DATA);
				mo_answers=(List<Map<String,Object>>)get_mos_result.get(BATCH_RESULT_REPLYS);
			}
		}else{
			answer = WisdomHttp.getAnswerData(sdf.format(new Date()),"Fail",rst.get("Desc"));
		}
		res.setCharacterEncoding("UTF-8");
		PrintWriter pw = res.getWriter();
		pw.write(answer);
		pw.flush();
		pw.close();
		
		// Acknowledgements go out only after the writer is closed. If getWriter throws, none are
		// raised, even though the messages were already polled and audited.
		if(null != mo_answers){
			for(Map<String,Object> mo_answer : mo_answers){
				m_comuication_service.onEvent(mo_answer);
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
