/*
 * Limits how many times a report is re-matched: a rptMatchTimes below 2 gives Matchable; otherwise
 * the report's gateway details are logged and NotMatchable is returned.
 */
package com.briverex.csmp.job;

import com.ws.cedf.flow.IJob;
import com.ws.log.LogUtils;

import java.util.Map;

public class CheckReportMatchTimesJob implements IJob {

    private static final String RESULT_MATCHABLE = "Matchable";
    private static final String RESULT_NOTMATCHABLE = "NotMatchable";

    /**
     * Fixed cap of 2; init does not change it.
     */
    private int max_match_times = 2;

    @Override
    public void init(Map<String, Object> config) {
        // Rejects only a null or empty config; no value is read from it.
        if(config == null || config.isEmpty()) {
            throw new RuntimeException("CheckReportMatchTimesJob config is null!");
        }
    }

    @Override
    public String exec(Map<String, Object> data) {
        LogUtils.debugFormat("Exec [CheckReportMatchTimesJob],入口参数:{}",data);
        if(data == null || data.isEmpty()){
            LogUtils.debugFormat("Exec [CheckReportMatchTimesJob],执行结果:{}",RESULT_NOTMATCHABLE);
            return RESULT_NOTMATCHABLE;
        }
        String rpt_match_times = (String) data.get("rptMatchTimes");
        int matchtimes = 0;
        if(rpt_match_times != null && !rpt_match_times.isEmpty()){
            // A non-numeric value throws NumberFormatException out of exec; missing or empty
            // counts as 0.
            matchtimes = Integer.valueOf(rpt_match_times);
        }
        // Example: "1" is Matchable; "2" reaches the cap and is NotMatchable.
        if(matchtimes < this.max_match_times){
            LogUtils.debugFormat("Exec [CheckReportMatchTimesJob],执行结果:{}",RESULT_MATCHABLE);
            return RESULT_MATCHABLE;
        }
        LogUtils.infoFormat("来自网关{}报告{}达到重新匹配最大次数,RptRcvTime={},rptStat={}",
                (String) data.get("gwSvcId"),(String) data.get("gwMsgId"),
                (String) data.get("rptRcvTime"),(String) data.get("rptStat"));
        LogUtils.debugFormat("Exec [CheckReportMatchTimesJob],执行结果:{}",RESULT_NOTMATCHABLE);
        return RESULT_NOTMATCHABLE;
    }

}
