/*
 * Looks up and removes the stored MO message record for an answer's msgId in the configured
 * waiting-MO-answer storage. It copies the record's mobile, gwSvcId, userId, tailNo, svcType,
 * gwMsgId, feeCount and msgContent fields into data for later jobs. Returns "Matched" when a
 * non-empty record is found and "NotMatched" otherwise. init must set the storage service name
 * before exec runs.
 */
package com.briverex.csmp.job;

import com.briverex.csmp.service.IMapStorage;
import com.ws.cedf.flow.IJob;
import com.ws.cedf.service.ServiceUtils;
import com.ws.log.LogUtils;

import java.util.Map;

/**
 * MO消息的匹配Job， 
 * 从Storage中拿到所有MO消息相关的信息着填充在data当中，
 * 在后续的处理中使用
 */

public class MatchMoMessageWaitingAnswerJob implements IJob {

    private static final String RESULT_MATCHED = "Matched";
    private static final String RESULT_NOTMATCHED= "NotMatched";
    private static final String PARAM_WAITING_MO_ANSWER_STORAGE_SERVICE = "WaitingMoAnswerStorageService";
    
    private String macth_service_name ;
    @Override
    public void init (Map<String, Object> config) {
        String macth_service_name = (String) config.get(PARAM_WAITING_MO_ANSWER_STORAGE_SERVICE);
        if (macth_service_name == null || macth_service_name.isEmpty()) {
            throw new RuntimeException("MatchMoMessageAnswerJob::init:" + PARAM_WAITING_MO_ANSWER_STORAGE_SERVICE +
                    " cannot be empty!");
        }
        this.macth_service_name = macth_service_name;
    }

    @Override
    public String exec (Map<String, Object> data) {
        LogUtils.debugFormat("Exec [MatchMoMessageWaitingAnswerJob],入口参数:{}", data);
        
        IMapStorage<String, Map<String, String>> macth = ServiceUtils.getService(macth_service_name);

        // Removing means each msgId can match once, and a repeated answer gets NotMatched.
        Map<String, String> momessage = macth.remove((String) data.get("msgId"));
        // An empty stored map is treated like a missing one, so no fields are copied.
        if (momessage == null || momessage.isEmpty()) {
            LogUtils.debugFormat("Exec [MatchMoMessageWaitingAnswerJob],执行结果:{}", RESULT_NOTMATCHED);
            return RESULT_NOTMATCHED;
        }
        //获取扩展信息
        data.put("mobile", (String)momessage.get("mobile"));
        data.put("gwSvcId", (String)momessage.get("gwSvcId"));
        data.put("userId", (String)momessage.get("userId"));
        data.put("tailNo", (String)momessage.get("tailNo"));
        data.put("svcType", (String)momessage.get("svcType"));
        
        data.put("gwMsgId", (String)momessage.get("gwMsgId"));
        data.put("feeCount", (String)momessage.get("feeCount"));
        data.put("msgContent", (String)momessage.get("msgContent"));
        LogUtils.debugFormat("Exec [MatchMoMessageWaitingAnswerJob],执行结果:{}", RESULT_MATCHED);
        return RESULT_MATCHED;
    }
}
