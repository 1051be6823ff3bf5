/*
 * Accepts a send request carrying a comma-separated recipient list in Mobiles plus one Content
 * text, and turns it into one MT event per distinct recipient. init reads the default per-request
 * recipient limit and an optional speed limiter. service authenticates, rate-checks and validates
 * the request, enforces the per-user recipient limit, removes duplicates and forwards each message
 * to the communication service. All messages from one request share a generated task id, which is
 * returned in the success answer, while each message gets its own id.
 */
package com.briverex.csmp.service.access.http.v1;

import com.bl.limit.ISpeedLimit;
import com.briverex.csmp.service.IComunicationService;
import com.briverex.csmp.service.access.http.IHttpHandle;
import com.briverex.csmp.service.user.UserUtils;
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

/**
 * Requests reach the service overload below through HttpServlet's public service method, which
 * also satisfies IHttpHandle.
 */
public class SendMtHandler extends HttpServlet implements IHttpHandle {
	
	private static final String						PARAM_MAXmobileSCOUNT					=	"MaxmobilesCount";
	private static final String PARAM_SPEEDLIMIT									=	"SpeedLimit";
	private static final String PARAM_SPEEDLIMITCLASS								=	"class";
	
	/**
	 * Default recipient cap per request; MaxmobilesCount replaces it when it parses, and the
	 * user's packet size overrides it for each request.
	 */
	private	int										m_max_mobiles_count						=	100;
	private IComunicationService					m_comuication_service					=	null;
	private ISpeedLimit								m_speed_limit							=	null;

	/**
	 * Unlike the receive handlers, a missing or unparsable MaxmobilesCount only logs a warning and
	 * keeps 100; a failing speed-limit class still aborts.
	 */
	@Override
	public void init(Map<String, Object> config) {
		String max_mobiles_count														=	(String)config.get(PARAM_MAXmobileSCOUNT);
		if(max_mobiles_count!=null && !max_mobiles_count.isEmpty()) {
			try {
				m_max_mobiles_count														=	Integer.valueOf(max_mobiles_count);
			} catch (Exception e) {
				LogUtils.warn("SendMtHandler::init:"+PARAM_MAXmobileSCOUNT+" has error! Use the default value 100.");
			}
		} else
			LogUtils.warn("SendMtHandler::init:"+PARAM_MAXmobileSCOUNT+" is empty! Use the default value 100.");
		Map<String, Object> limit_config												=	(Map<String, Object>)config.get(PARAM_SPEEDLIMIT);
		if(limit_config!=null) {
			try {
				m_speed_limit															=	(ISpeedLimit)ReflectUtils.newObject((String)limit_config.get(PARAM_SPEEDLIMITCLASS));
			} catch (Exception e) {
				throw new RuntimeException("SendMtHandler::init:"+PARAM_SPEEDLIMIT+" cannot be init!");
			}
			m_speed_limit.init(limit_config);
		}
		m_comuication_service															=	(IComunicationService)config.get("ComunicationService");
	}

	/**
	 * Checks run in order: authentication, rate limit, presence of recipients and content,
	 * recipient count. The first failing check sets the failure text and nothing is forwarded.
	 */
	@Override
	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		SimpleDateFormat sdf															=	new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Captured once so every message of the request carries the same receive time.
		Date recive_time																=	new Date();
		String answer																	=	null;
		String user_id																	=	req.getParameter(	"UserId"		);
		String password																	=	req.getParameter(	"Password"		);
		String mobiles																	=	req.getParameter(	"Mobiles"			);
		String content																	=	req.getParameter(	"Content"			);
		String ext_no																	=	req.getParameter(	"SenderAddr"	);
		// Task id shared by all messages of this request and echoed in the success answer.
		String group_id																	=	getUUID();
		Map<String, String> rst															=	UserUtils.auth(user_id, UserUtils.getUserName(user_id), password, getRemortIP(req));
		// Boolean.parseBoolean treats a missing or non-"true" Resurt as failure.
		boolean resurt																	=	Boolean.parseBoolean(rst.get("Resurt"));
		if(resurt) {
			// A true checkSpeedLimit result rejects the request; otherwise Mobiles must be at
			// least 11 characters in total and Content non-empty, so "1380013800" with 10
			// characters fails.
			if(m_speed_limit!=null && m_speed_limit.checkSpeedLimit(user_id, 1L, Integer.valueOf(UserUtils.getMaxRequestTimes(user_id))))
				answer																	=	WisdomHttp.getAnswerData(sdf.format(new Date()), "Fail", "More than the maximum number of requests."	);
			else
				if(mobiles==null || mobiles.length()<11 || content==null || content.length()<1)
					answer																	=	WisdomHttp.getAnswerData(sdf.format(new Date()), "Fail", "Mobiles or content is empty."	);
				else {
					// String.split drops trailing empty entries but keeps inner ones, so "a,,b"
					// gives three entries, one of them empty.
					String[] mobiles_array													=	mobiles.split(",");
					String user_max_packe_size												=	UserUtils.getMaxPacketSize(user_id);
					int	max_mobiles_count													=	m_max_mobiles_count;
					if(user_max_packe_size!=null && !user_max_packe_size.isEmpty()) {
						try {
							max_mobiles_count												=	Integer.valueOf(user_max_packe_size);
						} catch (Exception e) {
							max_mobiles_count												=	m_max_mobiles_count;
						}
					}
					// Clamped so a zero or negative packet size still allows one recipient.
					if(max_mobiles_count<1)
						max_mobiles_count												=	1;
					// The limit is checked against the raw split length, before duplicates are
					// removed: with a limit of 2, "a,a,b" is rejected.
					if(mobiles_array.length>max_mobiles_count)
						answer															=	WisdomHttp.getAnswerData(sdf.format(new Date()), "Fail", "Out of max mobiles count."	);
					else {
						// HashSet iteration order is unspecified, so messages are forwarded in no
						// fixed order relative to the input.
						Set<String> mobiles_set											=	filterDuplication(mobiles_array);
						for(String mobile:mobiles_set) {
							Map<String, Object> msg										=	new HashMap<String, Object>();
							msg.put("userId"	, user_id					);
							msg.put("msgContent"	, content					);
							msg.put("msgRcvTime", String.valueOf(recive_time.getTime()));
							msg.put("taskId"	, group_id					);
							// needRpt falls back to "1" when the user has no flag set.
							String needrptFlag												=	UserUtils.getNeedReportFlag(user_id);
							msg.put("needRpt", needrptFlag!=null && !needrptFlag.isEmpty()?needrptFlag:"1");
							msg.put("eventType", "rcvData");
							msg.put("dataType"	, "MT"					);
							if(ext_no!=null && !ext_no.isEmpty())
								msg.put(	"extNo"		, ext_no					);
							// Empty entries from the split are skipped and do not change the
							// success answer.
							if(mobile!=null && !mobile.isEmpty()) {
								msg.put(	"msgId"		, getUUID()					);
								msg.put(	"mobile"		, mobile					);
								m_comuication_service.onEvent(msg);
							}
						}
						// Success is reported after the loop has handed every message to the
						// communication service, with the task id as the last field.
						answer															=	WisdomHttp.getAnswerData(sdf.format(new Date()), "Succ", "0", group_id); 
					}
				}
		} else {
			answer																		=	WisdomHttp.getAnswerData(sdf.format(new Date()), "Fail", rst.get("Desc")	);
		}
		res.setCharacterEncoding("UTF-8");
		PrintWriter pw																	=	res.getWriter();
		pw.write(answer);
	}
	
	/**
	 * Random UUID, used both for the task id and for each message id.
	 */
	private static String getUUID() {
		return UUID.randomUUID().toString();
	}
	
	
	/**
	 * The direct peer address from the servlet API, passed to UserUtils.auth.
	 */
	public String getRemortIP(HttpServletRequest request) {  
		return request.getRemoteAddr();  
	} 
	
	/**
	 * Uses exact string equality, so entries that differ only in whitespace or formatting stay
	 * separate.
	 */
	private Set<String> filterDuplication(String... mobiles) {
		Set<String> set																	=	new HashSet<String>();
		for(String mobile:mobiles)
			set.add(mobile);
		return set;
	}
	
}
