/*
 * Servlet that receives batches of inbound SMS from the gateway and turns each record into an MO
 * event for the communication service. A batch arrives in the "par" parameter as records separated
 * by ";", each with six fields separated by ",". init must supply the gateway config before any
 * request arrives, because service reads it for logging and for prefix stripping.
 */
package com.briverex.csmp.service.gw.http.icc;

import com.briverex.csmp.service.IComunicationService;
import com.ws.log.LogUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

public class MOHandleService extends HttpServlet {
	private static final long serialVersionUID = 1L;

	IComunicationService m_comunicationService = null;
	ICCHttpConfig m_config = null;

	public MOHandleService(IComunicationService comunicationService) {
		this.m_comunicationService = comunicationService;
	}

	@Override
	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {

		String moMessages = req.getParameter("par");
		LogUtils.debugFormat("收到来自http网关{}的上行短信：{}", m_config.getConfigFileName(), moMessages);
		res.setCharacterEncoding("UTF-8");
		PrintWriter pw = res.getWriter();
		try {
			// An empty batch gets an empty reply body and returns before the "0" acknowledgement
			// at the end.
			if (moMessages == null || moMessages.trim().isEmpty()) {
				pw.write("");
				return;
			}
			String[] moArray = moMessages.split(";");
			String mo = null;
			String[] moElements = null;
			String corporateId = null;
			String userId = null;
			String scode = null;
			String mobile = null;
			String content = null;
			String sendtime = null;
			for (int i = 0; i < moArray.length; i++) {
				mo = moArray[i];
				if (mo == null || mo.trim().isEmpty()) {
					continue;
				}
				moElements = mo.split(",");
				// Exactly six fields are required; a record with more or fewer, for example
				// because of an unencoded comma in the content, is logged and skipped.
				if (moElements == null || moElements.length != 6) {
					LogUtils.infoFormat("收到错误格式的上行短信：{}", mo);
					continue;
				}
				corporateId = moElements[0];
				userId = moElements[1];
				scode = moElements[2];
				mobile = moElements[3];
				content = moElements[4];
				sendtime = moElements[5];

				// Strips the configured Scode from the front of the incoming service number; for
				// example Scode "ABC" turns "ABC12" into tail number "12", and numbers without
				// that prefix pass unchanged.
				if (scode != null && scode.length() >= m_config.getScode().length() && scode.startsWith(m_config.getScode())) {
					// 去掉网关服务号前缀
					scode = scode.substring(m_config.getScode().length());
				}

				Map<String, Object> momessage = new HashMap<String, Object>();
				// Each MO gets a freshly generated random UUID as its id.
				momessage.put("msgId", UUID.randomUUID().toString());
				momessage.put("mobile", mobile);
				momessage.put("tailNo", scode);// 服务号尾号
				String msgContent = null;
				try {
					// Content arrives URL-encoded; a malformed escape sequence throws
					// IllegalArgumentException, and only that record is skipped.
					msgContent = URLDecoder.decode(content, "UTF-8");
				} catch (IllegalArgumentException e) {
					LogUtils.infoFormat("收到错误格式的上行短信：{}", mo);
					continue;
				}
				momessage.put("msgContent", msgContent);
				momessage.put("msgRcvTime", String.valueOf(System.currentTimeMillis()));// 上行时间，1970年1月1日起至今的毫秒数
				momessage.put("userId", userId);

				momessage.put("dataType", "MO");
				momessage.put("eventType", "rcvData");

				m_comunicationService.onEvent(momessage);
			}
		} catch (Exception e) {
			// An exception stops processing of the rest of the batch, but the gateway is still
			// answered with "0" below.
			LogUtils.warnFormat("处理Http网关的上行短信时{}，发生异常:", moMessages,e);
		}

		// Acknowledges every non-empty batch with "0", including batches where records were
		// skipped or processing failed.
		pw.write("0");
	}

	public void init(ICCHttpConfig config) {
		m_config = config;
	}
}
