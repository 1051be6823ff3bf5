/*
 * Returns Unsendable only when msgStat is exactly "Fail", the value other jobs here write when
 * they reject a message; any other or missing status gives Sendable.
 */
package com.briverex.csmp.job;

import com.ws.cedf.flow.IJob;
import com.ws.log.LogUtils;

import java.util.Map;

public class CheckMessageStatusJob implements IJob {

    private static final String RESULT_SENDABLE = "Sendable";
    private static final String RESULT_UNSENDABLE = "Unsendable";

    @Override
    public void init(Map<String, Object> config) {

    }

    @Override
    public String exec(Map<String, Object> data) {
        LogUtils.debugFormat("Exec [CheckMessageStatusJob],入口参数:{}",data);
        String msg_status = (String) data.get("msgStat");
        if("Fail".equals(msg_status)){
            LogUtils.debugFormat("Exec [CheckMessageStatusJob],执行结果:{}",RESULT_UNSENDABLE);
            return RESULT_UNSENDABLE;
        }
        LogUtils.debugFormat("Exec [CheckMessageStatusJob],执行结果:{}",RESULT_SENDABLE);
        return RESULT_SENDABLE;
    }
}
