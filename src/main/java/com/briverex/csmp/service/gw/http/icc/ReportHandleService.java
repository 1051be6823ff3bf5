/*
 * Receives delivery reports over HTTP and turns each one into an event for the communication
 * service. The "par" parameter holds reports separated by semicolons, and each report is a comma
 * list of seven fields. Each well-formed report becomes a map with the gateway message id, a Succ
 * or Fail status and a receive time. Malformed ones are logged and skipped. init must supply the
 * config before requests arrive, because the first log line reads its file name.
 */
package com.briverex.csmp.service.gw.http.icc;

import com.briverex.csmp.service.IComunicationService;
import com.ws.log.LogUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportHandleService extends HttpServlet {

	private static final long serialVersionUID = 1L;
	ICCHttpConfig m_config = null;
	IComunicationService m_comunicationService = null;
	
	public ReportHandleService(IComunicationService comunicationService) {
		m_comunicationService = comunicationService;
	}

	public void init(ICCHttpConfig config) {
		m_config = config;
	}
	
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		String reports = req.getParameter("par");
		LogUtils.debugFormat("收到来自http网关{}的报告：{}",m_config.getConfigFileName(), reports);
		res.setCharacterEncoding("UTF-8");
		PrintWriter pw = res.getWriter();
		try {
			// An absent or blank parameter gets an empty body and raises no events.
			if (reports == null || reports.trim().isEmpty()) {
				pw.write("");
				return;
			}
			String[] rptArray = reports.split(";");
			String rpt = null;
			String[] rptElements = null;
			String corporateId = null;
			String userId = null;
			String scode = null;
			String mobile = null;
			String msgid = null;
			String status = null;
			String returnTime = null;
			for (int i=0; i<rptArray.length; i++) {
				rpt = rptArray[i];
				if (rpt == null || rpt.trim().isEmpty()) {
					continue;
				}
				rptElements = rpt.split(",");
				// Only exactly seven fields count, and only msgid and status reach the event. For
				// example, "c,u,s,m,id1,DELIVRD,t" gives gwMsgId id1 with Succ. Status "UNDELIV"
				// gives Fail with failReason "UNDELIV".
				if (rptElements != null && rptElements.length == 7) {
					corporateId = rptElements[0];
					userId = rptElements[1];
					scode = rptElements[2];
					mobile = rptElements[3];
					msgid = rptElements[4];
					status = rptElements[5];
					returnTime = rptElements[6];
					Map<String,Object> report = new HashMap<String,Object>();
					report.put("gwMsgId", msgid);
					if ("DELIVRD".equals(status) || "0".equals(status)) {
						report.put("rptStat", "Succ");
					}else {
						report.put("rptStat", "Fail");
						report.put("failReason", status);
					}
					report.put("dataType", "RPT");
					report.put("eventType", "rcvData");
					// The receive time is this server's clock in epoch milliseconds, not the
					// report's own seventh field.
					report.put("rptRcvTime", String.valueOf(System.currentTimeMillis()));
					m_comunicationService.onEvent(report);
				}else {
					LogUtils.infoFormat("收到错误格式的报告：{}", rpt);
				}
			}
		}catch(Exception e) {
			// An exception stops the rest of the batch, though events already raised stand, and
			// the caller still gets an empty body.
			LogUtils.warnFormat("处理Http网关的报告时{}，发生异常:", reports,e);
		}
		pw.write("");
	}

}
