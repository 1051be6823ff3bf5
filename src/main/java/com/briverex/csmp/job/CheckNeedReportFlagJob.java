/*
 * Reports whether a delivery report is needed: only an explicit needRpt of "0", or a null or empty
 * record, gives NotNeed.
 */
package com.briverex.csmp.job;

import com.ws.cedf.flow.IJob;
import com.ws.log.LogUtils;

import java.util.Map;

public class CheckNeedReportFlagJob implements IJob {

    private static final String RESULT_NEED = "Need";
    private static final String RESULT_NOTNEED = "NotNeed";

    static final String NEED = "1";
    static final String NOTNEED = "0";

    @Override
    public void init(Map<String, Object> config) {

    }

    @Override
    public String exec(Map<String, Object> data) {
        LogUtils.debugFormat("Exec [CheckNeedReportFlagJob],入口参数:{}",data);
        if (data == null || data.isEmpty()) {
            LogUtils.debugFormat("Exec [CheckNeedReportFlagJob],执行结果:{}",RESULT_NOTNEED);
            return RESULT_NOTNEED;
        }
        // A missing needRpt or any value other than "0" falls through to Need.
        String need_rpt_flag = (String) data.get("needRpt");
        if (NOTNEED.equals(need_rpt_flag)) {
            LogUtils.debugFormat("Exec [CheckNeedReportFlagJob],执行结果:{}",RESULT_NOTNEED);
            return RESULT_NOTNEED;
        }
        LogUtils.debugFormat("Exec [CheckNeedReportFlagJob],执行结果:{}",RESULT_NEED);
        return RESULT_NEED;
    }
}
