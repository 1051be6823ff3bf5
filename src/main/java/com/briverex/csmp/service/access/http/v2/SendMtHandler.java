/*
 * Accepts a submit request that either sends one text to many numbers or sends a separate
 * Base64-encoded text to each number. init reads the per-request number limit and an optional
 * speed limiter. service then authenticates, applies the limiter, validates the parameters and
 * turns each distinct target into an MT event through sendMsg and the communication service. Every
 * message of one request shares one random group id, which the success reply returns as GatewayId.
 * Rejections return a Fail reply whose description names the reason.
 */
package com.briverex.csmp.service.access.http.v2;

import com.bl.limit.ISpeedLimit;
import com.briverex.csmp.service.IComunicationService;
import com.briverex.csmp.service.access.http.IHttpHandle;
import com.briverex.csmp.service.user.UserUtils;
import com.ws.commons.utils.Base64Util;
import com.ws.commons.utils.ReflectUtils;
import com.ws.log.LogUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SendMtHandler extends HttpServlet implements IHttpHandle{
	
	private static final String PARAM_MAXmobileSCOUNT = "MaxmobilesCount";
	
	/**
	 * Handler-wide cap on numbers per request. A user's max packet size overrides it per request.
	 */
	private int m_max_mobiles_count = 100;
	
	private IComunicationService m_comuication_service;
	
	private ISpeedLimit m_speed_limit;
	
	private static final String PARAM_SPEEDLIMIT = "SpeedLimit";
	
	private static final String PARAM_SPEEDLIMITCLASS = "class";
	
	@Override
	public void init(Map<String,Object> config) {
		// A missing or unparsable MaxmobilesCount only logs a warning and keeps the default of
		// 100, while a limiter that cannot be created fails init.
		String max_mobiles_count = (String)config.get(PARAM_MAXmobileSCOUNT);
		if(null == max_mobiles_count || max_mobiles_count.isEmpty()){
			LogUtils.warn("SendMtHandler::init:MaxmobilesCount is empty! Use the default value 100.");
		}else{
			try{
				m_max_mobiles_count = Integer.valueOf(max_mobiles_count);
			}catch(Exception e){
				LogUtils.warn("SendMtHandler::init:MaxmobilesCount has error! Use the default value 100.");
			}
		}
		
		@SuppressWarnings("unchecked")
		Map<String, Object> limit_config = (Map<String,Object>)config.get(PARAM_SPEEDLIMIT);
		if(null != limit_config){
			try{
				m_speed_limit = (ISpeedLimit)ReflectUtils.newObject((String)limit_config.get(PARAM_SPEEDLIMITCLASS));
			}catch(Exception e){
				throw new RuntimeException("SendMtHandler::init:SpeedLimit cannot be init!");
			}
			m_speed_limit.init(limit_config);
		}
		
		m_comuication_service = (IComunicationService)config.get("ComunicationService");
	}

	@Override
	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date recive_time = new Date();
		String user_id = req.getParameter(WisdomHttp.HTTP_PARAM_USER_ID);
		String password = req.getParameter(WisdomHttp.HTTP_PARAM_PASSWORD);
		String mobiles = req.getParameter(WisdomHttp.HTTP_PARAM_MOBILES);
		String content = req.getParameter(WisdomHttp.HTTP_PARAM_CONTENT);
		String contents = req.getParameter("Contents");
		String ext_no = req.getParameter("ExtNo");
		String user_task = req.getParameter("Task");
		// Generated once per request so that every message sent below carries the same taskId.
		String group_id = getUUID();
		String answer = "";
		
		// The auth result is a string map whose Resurt value parses as a boolean and whose Desc
		// text is echoed on refusal.
		Map<String,String> rst = UserUtils.auth(user_id, UserUtils.getUserName(user_id), password, getRemortIP(req));
		boolean resurt = Boolean.parseBoolean(rst.get("Resurt"));
		if(resurt){
			//检查限流
			if(null != m_speed_limit && m_speed_limit.checkSpeedLimit(user_id, 1L, Integer.valueOf(UserUtils.getMaxRequestTimes(user_id)))){
				answer = WisdomHttp.getAnswerData(sdf.format(new Date()),"Fail","More than the maximum number of requests.");
			}else{
				//判断参数content和contents 参数是否有且只有一个含有值 
				if(null != mobiles && mobiles.length() >= 11 && 
					((null != content && content.length() >= 1)||(null != contents && contents.length() >= 1)) && 
					!(null != content && content.length() > 0 && null != contents && contents.length() > 0)){
					//单个内容，多个号码
					if(null != content && !content.trim().isEmpty()){
						String[] mobiles_array = mobiles.split(",");
						//使用用户各自的上限
						String user_max_packe_size = UserUtils.getMaxPacketSize(user_id);
						int max_mobiles_count = m_max_mobiles_count;
						if(null != user_max_packe_size && !user_max_packe_size.isEmpty()){
							try{
								max_mobiles_count = Integer.valueOf(user_max_packe_size);
							}catch(Exception e){
								max_mobiles_count = m_max_mobiles_count;
							}
						}
						// Clamped so that a zero or negative per-user value still allows one
						// number.
						if(max_mobiles_count < 1){
							max_mobiles_count = 1;
						}
						// The limit is checked on the raw split, before duplicates are removed. So
						// a,a,b counts as 3 against the limit but sends 2 messages.
						if(mobiles_array.length <= max_mobiles_count){
							
							// HashSet iteration order decides the send order, which need not
							// follow the request.
							Set<String> mobiles_set = filterDuplication(mobiles_array);
							for(String mobile:mobiles_set){
								sendMsg(recive_time, user_id, ext_no, user_task, group_id, mobile, content);
							}
							answer = WisdomHttp.getAnswerData(sdf.format(new Date()),"Succ","0",group_id);
						}else{
							answer = WisdomHttp.getAnswerData(sdf.format(new Date()),"Fail","Out of max mobiles count.");
						}
					}else if(null != contents && !contents.trim().isEmpty()){
						String[] mobiles_array = mobiles.split(",");
						// Contents holds one Base64 text per number, matched to the numbers by
						// position.
						String[] content_array = contents.split(",");
						//使用用户各自的上限
						String user_max_packe_size = UserUtils.getMaxPacketSize(user_id);
						int max_mobiles_count = m_max_mobiles_count;
						if(null != user_max_packe_size && !user_max_packe_size.isEmpty()){
							try{
								max_mobiles_count = Integer.valueOf(user_max_packe_size);
							}catch(Exception e){
								max_mobiles_count = m_max_mobiles_count;
							}
						}
						if(max_mobiles_count < 1){
							max_mobiles_count = 1;
						}
						if(mobiles_array.length > max_mobiles_count){
							answer = WisdomHttp.getAnswerData(sdf.format(new Date()),"Fail","Out of max mobiles count.");
						}else{
							if(mobiles_array.length == content_array.length){
								//一一对应关系
								Set<String> result_set = filterDuplication(mobiles_array,content_array);
								String mobile_content_array[] = null;
								Map<String,String> decoded_map = new HashMap<String,String>();
								// Every entry is decoded before any message is sent, so one
								// malformed text rejects the whole batch with nothing sent. Each
								// text came from splitting Contents on commas, so it holds no
								// comma and index 1 of the split is the whole text.
								try{
									for(String result:result_set){
										mobile_content_array = result.split(",");
										decoded_map.put(result, new String(Base64Util.getDecoder().decode(mobile_content_array[1]),"UTF-8"));
									}
								}catch(IllegalArgumentException e){
									decoded_map = null;
								}
								if(null == decoded_map){
									answer = WisdomHttp.getAnswerData(sdf.format(new Date()),"Fail","Mobiles or content is illegal.");
								}else{
									for(String result:result_set){
										mobile_content_array = result.split(",");
										sendMsg(recive_time, user_id, ext_no, user_task, group_id, mobile_content_array[0], decoded_map.get(result));
									}
									answer = WisdomHttp.getAnswerData(sdf.format(new Date()),"Succ","0",group_id);
								}
							}else{
								answer = WisdomHttp.getAnswerData(sdf.format(new Date()),"Fail","Mobiles and contents is not match.");
							}
						}
					}
				}else{
					answer = WisdomHttp.getAnswerData(sdf.format(new Date()),"Fail","Mobiles or content is illegal.");
				}
			}
		}else{
			answer = WisdomHttp.getAnswerData(sdf.format(new Date()),"Fail",rst.get("Desc"));
		}
		res.setCharacterEncoding("UTF-8");
		PrintWriter pw = res.getWriter();
		pw.write(answer);
		
	}
	
	/**
	 * Builds one MT event per target number and hands it to the communication service. msgRcvTime
	 * is the request's receive time in epoch milliseconds and is shared by every message of the
	 * request, while msgId is a new UUID each time.
	 */
	private void sendMsg(Date recive_time,String user_id,String ext_no,String user_task,String group_id,String moblie,String msgcontent){
		Map<String,Object> msg =new HashMap<String,Object>();
		
		msg.put("userId", user_id);
		msg.put("msgContent", msgcontent);
		msg.put("msgRcvTime", String.valueOf(recive_time.getTime()));
		msg.put("taskId", group_id);
		
		String needrptFlag = UserUtils.getNeedReportFlag(user_id);
		// A user without a report flag gets needRpt 1.
		msg.put("needRpt", (null != needrptFlag && !needrptFlag.isEmpty()) ? needrptFlag : "1");
		
		msg.put("eventType","rcvData");
		msg.put("dataType","MT");
		// extNo and userTask are added only when non-empty, so in other cases the key is absent
		// rather than blank.
		if(null != ext_no && !ext_no.isEmpty()){
			msg.put("extNo", ext_no);
		}
		if(null != user_task && !user_task.isEmpty()){
			msg.put("userTask", user_task);
		}
		msg.put("msgId", getUUID());
		msg.put("mobile", moblie);
		m_comuication_service.onEvent(msg);
	}
	
	private static String getUUID(){
		return UUID.randomUUID().toString();
	}
	
	/**
	 * 获取远程地址
	 */
	public String getRemortIP(HttpServletRequest request) {  
        return request.getRemoteAddr();  
    }  
	
	private Set<String> filterDuplication(String... mobiles){
		Set<String> set = new HashSet<String>();
		for(String mobile : mobiles){
			set.add(mobile);
		}
		return set;
	}
	
	/**
	 * Indexes contents by the mobiles length, so the caller must pass arrays of equal length,
	 * which service checks first.
	 */
	private Set<String> filterDuplication(String[] mobiles, String[] contents){
		Set<String> set = new HashSet<String>();
		String format = "%s,%s";
		for(int i=0;i<mobiles.length;i++){
			set.add(String.format(format, mobiles[i], contents[i]));
		}
		return set;
	}
}
