/*
 * Matches an incoming status report to the message stored under gwSvcId:gwMsgId in the
 * waiting-report storage. The lookup removes that entry. On a match the whole data map is replaced
 * by the stored message plus the report fields. Every call, matched or not, increments the
 * rptMatchTimes count carried in data, so a flow that retries an unmatched report can see how many
 * attempts were made. Returns "Matched" or "NotMatched", and init must set the storage service
 * name first.
 */
package com.briverex.csmp.job;

import com.briverex.csmp.service.IMapStorage;
import com.ws.cedf.flow.IJob;
import com.ws.cedf.service.ServiceUtils;
import com.ws.log.LogUtils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>匹配等待状态报告的消息</p>
 * <p>以gwSvcId:gwMsgId为键从等待报告Map中取出消息,填入报告信息后放回data中</p>
 */
public class MatchMessageWaitingReportJob implements IJob {
    
    private static final String RESULT_NOTMATCHED = "NotMatched";
    private static final String RESULT_MATCHED = "Matched";
    private static final String PARAM_MESSAGE_WAITING_REPORT_STORAGE_SERVICE = "MessageWaitingReportStorageService";
    
    private String message_waiting_report_storage_service_name;
    static AtomicInteger count = new AtomicInteger(0);
    static long begin;

    @Override
    public void init(Map<String, Object> config) {
        String message_waiting_report_storage_service = (String) config.get(PARAM_MESSAGE_WAITING_REPORT_STORAGE_SERVICE);
        if (message_waiting_report_storage_service == null || message_waiting_report_storage_service.isEmpty()) {
            throw new RuntimeException("MatchReportJob::init:" + PARAM_MESSAGE_WAITING_REPORT_STORAGE_SERVICE
                    + " cannot be empty!");
        }
        message_waiting_report_storage_service_name = message_waiting_report_storage_service;
    }

    @Override
    public String exec(Map<String, Object> data) {
        LogUtils.debugFormat("Exec [MatchMessageWaitingReportJob],入口参数:{}", data);
        String dest_msgid = (String) data.get("gwMsgId");
        String gwSvcId = (String)data.get("gwSvcId");
        
        IMapStorage<String, Map<String, Object>> waiting_report = ServiceUtils
                .getService(message_waiting_report_storage_service_name);
        // The key is built the same way MatchMessageWaitingAnswerJob stores it, and removing the
        // entry means a report is matched at most once.
        Map<String, Object> message = waiting_report.remove(gwSvcId+":"+dest_msgid);
        
        String rpt_match_times = (String) data.get("rptMatchTimes");
        // A missing or empty count counts as 0, and "2" becomes "3". A non-numeric value makes
        // Integer.valueOf throw NumberFormatException, which leaves exec.
        rpt_match_times =(rpt_match_times==null||rpt_match_times.isEmpty())? "0":rpt_match_times;
        // Written before the match check so a NotMatched result still carries the raised count.
        data.put("rptMatchTimes", String.valueOf(Integer.valueOf(rpt_match_times)+1));
    
        if (message == null) {
            LogUtils.debugFormat("Exec [MatchMessageWaitingReportJob],执行结果:{}", RESULT_NOTMATCHED);
            return RESULT_NOTMATCHED;
        }
        //计费条数
        message.put("feeCount", (String)message.get("feeCount"));
        message.put("rptStat", (String)data.get("rptStat"));  //TODO ???状态映射是否正确
        message.put("failReason", (String)data.get("failReason"));
        message.put("rptMatchTimes", String.valueOf(Integer.valueOf(rpt_match_times)+1));
        message.put("rptFrom", (String)data.get("rptFrom"));
        message.put("msgAccSvcId",(String)message.get("accSvcId"));
        message.put("dataType","RPT");
        message.put("gwSvcId",(String)data.get("gwSvcId"));
        message.put("rptRcvTime", (String) data.get("rptRcvTime"));
        message.put("gwMsgId", (String)data.get("gwMsgId"));   //网关消息ID
        // Overwrites the value put a few lines above with data's rptMatchTimes, which already
        // holds the same incremented count.
        message.put("rptMatchTimes", (String)data.get("rptMatchTimes"));
        message.put("msgContent", (String)message.get("msgContent"));
        // data is cleared and refilled, so any input key not copied into message is dropped, and
        // later jobs see only the stored fields plus the report fields set here.
        data.clear();
        data.putAll(message);
        LogUtils.debugFormat("Exec [MatchMessageWaitingReportJob],执行结果:{}", RESULT_MATCHED);
        return RESULT_MATCHED;
    }

}
