/*
 * Matches an answer to a forwarded status report. It removes the record stored under the answer's
 * msgId in the waiting-report-answer storage. It then copies the record's mobile, gateway ids, fee
 * count, report source and content into data. Returns "Success" on a match, and "Fail" when data
 * is null or empty or no non-empty record exists. These outcome strings differ from the
 * Matched/NotMatched pair of the other matching jobs, so the flow must branch on these.
 */
package com.briverex.csmp.job;

import com.briverex.csmp.service.IMapStorage;
import com.ws.cedf.flow.IJob;
import com.ws.cedf.service.ServiceUtils;
import com.ws.log.LogUtils;

import java.util.Map;

/**
 * <p>匹配状态报告的应答,用msgId作为key到存放报告的Map中,</p>
 * <p>获取存储的信息</p>
 */
public class MatchReportWaitingAnswerJob implements IJob {

    private static final String RESULT_SUCCESS = "Success";
    private static final String RESULT_FAIL = "Fail";
    private static final String PARAM_WAITING_REPORT_ANSWER_STORAGE_SERVICE = "WaitingReportAnswerStorageService";
    
    private String macth_service_name ;
    @Override
    public void init(Map<String, Object> config) {
        String macth_service_name = (String) config.get(PARAM_WAITING_REPORT_ANSWER_STORAGE_SERVICE);
        if (macth_service_name == null || macth_service_name.isEmpty()) {
            throw new RuntimeException("MatchReportAnswerJob::init:" + PARAM_WAITING_REPORT_ANSWER_STORAGE_SERVICE +
                    " cannot be empty!");
        }
        this.macth_service_name = macth_service_name;
    }

    @Override
    public String exec (Map<String, Object> data) {
        LogUtils.debugFormat("Exec [MatchReportWaitingAnswerJob],入口参数:{}", data);
        // Checked before the storage lookup, so an empty call never touches the storage.
        if(data == null || data.isEmpty()) {
            LogUtils.debugFormat("Exec [MatchReportWaitingAnswerJob],执行结果:{}", RESULT_FAIL);
            return RESULT_FAIL;
        }
        IMapStorage<String, Map<String, String>> macth = ServiceUtils.getService(macth_service_name);
        // 通过MSGID为键 去Map中找

        Map<String, String> report = macth.remove((String) data.get("msgId"));
        if (report == null || report.isEmpty()) {
            LogUtils.debugFormat("Exec [MatchReportWaitingAnswerJob],执行结果:{}", RESULT_FAIL);
            return RESULT_FAIL;
        }
        // 往JOB 上下文 填值
        data.put("mobile", (String)report.get("mobile"));
        data.put("gwMsgId", (String)report.get("gwMsgId"));
        data.put("feeCount", (String)report.get("feeCount"));
        data.put("rptFrom", (String)report.get("rptFrom"));
        
        data.put("msgContent", (String)report.get("msgContent"));
        data.put("gwSvcId", (String)report.get("gwSvcId"));
        LogUtils.debugFormat("Exec [MatchReportWaitingAnswerJob],执行结果:{}",  RESULT_SUCCESS);
        return RESULT_SUCCESS;
    }
}
