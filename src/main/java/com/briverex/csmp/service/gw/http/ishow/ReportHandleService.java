/*
 * Servlet that accepts delivery reports pushed by the HTTP gateway. It reads the body as UTF-8 and
 * URL-decodes it, parses it as a JSON object, and checks its appkey against the config. A report
 * that passes is rewritten as an event map for IComunicationService.onEvent, and every case that
 * does not throw writes a JSON code/description reply. init(IShowHttpConfig) must run before the
 * first request, because service dereferences m_config for logging and for the appkey check.
 */
package com.briverex.csmp.service.gw.http.ishow;

import com.alibaba.fastjson.JSON;
import com.briverex.csmp.service.IComunicationService;
import com.ws.log.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportHandleService extends HttpServlet {

    private static final long serialVersionUID = 1L;
    
    IShowHttpConfig m_config = null;
    IComunicationService m_comunicationService = null;

    public ReportHandleService(IComunicationService comunicationService) {
        m_comunicationService = comunicationService;
    }

    /**
     * This is a plain method rather than the servlet lifecycle hook, so it must be called
     * explicitly before requests arrive.
     */
    public void init(IShowHttpConfig config) {
        m_config = config;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        String reportJson = null;
        // The call sits outside the try block, so a read failure or a malformed percent escape
        // propagates out of service instead of producing a JSON error reply.
        reportJson = handleRequest(req);
        LogUtils.debugFormat("收到来自http网关{}的报告：{}", m_config.getConfigFileName(), reportJson);
        
        // The encoding must be set before getWriter, or the writer would not encode the reply as
        // UTF-8.
        res.setCharacterEncoding("UTF-8");
        PrintWriter pw = res.getWriter();
        
        Map<String, Object> rpt = new HashMap<>();
        Map<String, Object> rptAnswer = new HashMap<>();
        try {
            if ( (reportJson == null) || reportJson.isEmpty() ) {
                rptAnswer.put("code", "30001004");
                rptAnswer.put("description", "Argument Error: invalid argv");
                pw.write(JSON.toJSONString(rptAnswer));
                pw.flush();
                return;
            }
            // A value that is not a String under any of the four keys read next throws
            // ClassCastException; the catch below then only logs it, so the client gets no reply
            // body.
            rpt = JSON.parseObject(reportJson, Map.class);

            String appkey = (String) rpt.get("appkey");
            String taskid = (String) rpt.get("taskid");
            String statuscode = (String) rpt.get("statuscode");
            String description = (String) rpt.get("description");
            
            // The configured appkey is never null because the constructor rejects that case, so
            // calling equals on it is safe, and a missing appkey in the report is treated as a
            // mismatch.
            if ( !(m_config.getAppkey().equals(appkey)) ) {
                LogUtils.infoFormat("收到来自http网关{}的返回的非法报告：{}", m_config.getConfigFileName(), rpt);
                rptAnswer.put("code", "30001004");
                rptAnswer.put("description", "Argument Error: invalid argv");
                pw.write(JSON.toJSONString(rptAnswer));
                pw.flush();
                return;
            }
            
            Map<String, Object> report = new HashMap<>();
            
            report.put("gwMsgId", taskid);
            
            // Only the exact code "00000000" counts as success; any other value, including a
            // missing one, marks the report Fail and copies its description as the reason.
            if ("00000000".equals(statuscode)) {
                report.put("rptStat", "Succ");
            } else {
                report.put("rptStat", "Fail");
                report.put("failReason", description);
            }
            
            report.put("dataType", "RPT");
            report.put("eventType", "rcvData");
            // The receive time is this server's clock in epoch milliseconds, stored as a string
            // rather than taken from the report.
            report.put("rptRcvTime", String.valueOf(System.currentTimeMillis()));
            m_comunicationService.onEvent(report);
            
            // The success reply is written only after onEvent returns, so an exception from
            // onEvent leaves the client without a reply.
            rptAnswer.put("code", "00000000");
            rptAnswer.put("description", "Success");
            pw.write(JSON.toJSONString(rptAnswer));
            pw.flush();
            
        } catch (Exception e) {
            LogUtils.warnFormat("处理Http网关{}的报告时{}，发生异常:", m_config.getConfigFileName(), reportJson, e);
        } finally {
            try {
                // Closing in finally releases the writer on every path, including the early
                // returns above.
                pw.close();
            } catch (Exception e) {}
        }
    }
    
    /**
     * readLine strips line terminators and the lines are appended without separators, so a
     * multi-line body is joined into one string before decoding.
     */
    private String handleRequest(HttpServletRequest request) throws IOException, UnsupportedEncodingException {
        ServletInputStream in = request.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line = null;
        StringBuilder sb = new StringBuilder();
        try {
            while ( (line = br.readLine()) != null)  {
                sb.append(line);
            }
        } finally {
            if (in != null) {
                try { in.close(); } catch (Exception e) {}
            }
            if (br != null) {
                try { br.close(); } catch (Exception e) {}
            }
        }
        // Decoding turns "+" into a space and %XX sequences into characters; for example "%7B%7D"
        // becomes "{}". This means a literal "+" inside the JSON would not survive.
        return URLDecoder.decode(sb.toString(), "UTF-8");
    }
}
