/*
 * When an answer's ansStat is "Succ" (case ignored), moves the pending message stored under its
 * msgId from the waiting-answer storage into the waiting-report storage. In the new storage the
 * key is gwSvcId and gwMsgId joined by a colon. init reads both storage service names from config,
 * and exec needs them, so init must run first. Each exec looks the services up by name through
 * ServiceUtils and returns "Matched" or "NotMatched". On a match it also copies userId, msgContent
 * and mobile from the stored message back into data for later jobs.
 */
package com.briverex.csmp.job;

import com.briverex.csmp.service.IMapStorage;
import com.ws.cedf.flow.IJob;
import com.ws.cedf.service.ServiceUtils;
import com.ws.log.LogUtils;

import java.util.Map;

/**
 * <p>状态成功的情况下,根据msgId从等待应答的Map中取出信息,</p>
 * <p>以gwSvcId:gwMsgId为键存储到等待状态报告的Map中</p>
 */
public class MatchMessageWaitingAnswerJob implements IJob {
    
    private static final String RESULT_MATCHED = "Matched";
    private static final String RESULT_NOTMATCHED = "NotMatched";
    private static final String PARAM_MESSAGE_WAITING_ANSWER_STORAGE_SERVICE = "MessageWaitingAnswerStorageService";
    private static final String PARAM_MESSAGE_WATING_REPORT_STORAGE_SERVICE = "MessageWaitingReoprtStorageService";

    private String waiting_answer_name;
    private String waiting_report_name;

    @Override
    public void init(Map<String, Object> config) {
        String waiting_answer_name = (String) config.get(PARAM_MESSAGE_WAITING_ANSWER_STORAGE_SERVICE);
        if (waiting_answer_name == null || waiting_answer_name.isEmpty()) {
            throw new RuntimeException("ProcessMessageAnswerJob::init:" + PARAM_MESSAGE_WAITING_ANSWER_STORAGE_SERVICE
                    + " cannot be empty!");
        }
        this.waiting_answer_name = waiting_answer_name;

        String waiting_report_name = (String) config.get(PARAM_MESSAGE_WATING_REPORT_STORAGE_SERVICE);
        if (waiting_report_name == null || waiting_report_name.isEmpty()) {
            throw new RuntimeException("ProcessMessageAnswerJob::init:" + PARAM_MESSAGE_WATING_REPORT_STORAGE_SERVICE
                    + " cannot be empty!");
        }
        this.waiting_report_name = waiting_report_name;
    }

    @Override
    public String exec(Map<String, Object> data) {
        LogUtils.debugFormat("Exec [MatchMessageWaitingAnswerJob],入口参数:{}", data);
        String status = (String) data.get("ansStat");
        // Any other status, including a missing ansStat, ends here without touching either
        // storage, so the message stays waiting for an answer.
        if (!"Succ".equalsIgnoreCase(status)) {
            LogUtils.debugFormat("Exec [MatchMessageWaitingAnswerJob],执行结果:{}", RESULT_NOTMATCHED);
            return RESULT_NOTMATCHED;
        }

        IMapStorage<String, Map<String, Object>> waiting_answer = ServiceUtils
                .getService(waiting_answer_name);

        // remove takes the entry out, so a second answer with the same msgId finds nothing and
        // yields NotMatched.
        Map<String, Object> message = waiting_answer.remove((String) data.get("msgId"));
        if (message == null) {
            LogUtils.debugFormat("Exec [MatchMessageWaitingAnswerJob],执行结果:{}", RESULT_NOTMATCHED);
            return RESULT_NOTMATCHED;
        }
        //添加反馈status,计费条数到待状态报告Map
        message.put("gwMsgId", (String)data.get("gwMsgId"));
        message.put("feeCount", (String)data.get("feeCount"));
        // This is the same map object stored below, so these puts travel with it into the
        // waiting-report storage.
        message.put("msgStat", "waitingReport");
        
        IMapStorage<String, Map<String, Object>> waiting_report = ServiceUtils.getService(waiting_report_name);
        // 转到waiting_report;
        String gwMsgId =(String)data.get("gwMsgId");
        String gwSvcId =(String)data.get("gwSvcId");
        // Example: gwSvcId "S1" and gwMsgId "123" give key "S1:123", the form
        // MatchMessageWaitingReportJob builds to find it again.
        waiting_report.put(gwSvcId+":"+gwMsgId, message);
        
        LogUtils.debugFormat("Exec [MatchMessageWaitingAnswerJob],执行结果:{}", RESULT_MATCHED);
        // Copied back so jobs later in the flow see the sender, text and mobile of the answered
        // message.
        data.put("userId", (String)message.get("userId"));
        data.put("msgContent", (String)message.get("msgContent"));
        data.put("mobile", (String)message.get("mobile"));
        return RESULT_MATCHED;
    }

}
