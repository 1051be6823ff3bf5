/*
 * Hands a report record to a storage service, looked up by the id set in init, and reports Success
 * or Fail. A null or empty record, or any exception from the lookup, cast or add, gives Fail
 * instead of propagating.
 */
package com.briverex.csmp.job;

import com.briverex.csmp.service.IExceedStorage;
import com.ws.cedf.flow.IJob;
import com.ws.cedf.service.ServiceUtils;
import com.ws.log.LogUtils;

import java.util.Map;

public class CreateDelayProcessReportEventJob implements IJob {

    private static final String RESULT_SUCCESS = "Success";
    private static final String RESULT_FAIL = "Fail";

    /**
     * Id of the storage service; init requires it to be non-empty.
     */
    String m_report_waiting_delay_process_storage_service  = null;

    static final String PARAM_REPORT_WAITING_DELAY_PROCESS_STORAGE_SERVICE
            = "ReportWaitingDelayProcessStorageService";

    @Override
    public void init(Map<String, Object> config) {

        if(config == null || config.isEmpty()){
            throw new RuntimeException(getClass().getSimpleName()+" config is null");
        }

        m_report_waiting_delay_process_storage_service  =
                (String)config.get(PARAM_REPORT_WAITING_DELAY_PROCESS_STORAGE_SERVICE);
        if(m_report_waiting_delay_process_storage_service == null
                || m_report_waiting_delay_process_storage_service.isEmpty()){
            throw new RuntimeException(getClass().getSimpleName()
                    +" config <ReportWaitingDelayProcessStorageService> is null");
        }

    }

    @Override
    public String exec(Map<String, Object> data) {
        LogUtils.debugFormat("Exec [CreateDelayProcessReportEventJob],入口参数:{}",data);

        if(data == null || data.isEmpty()){
            LogUtils.debugFormat("Exec [CreateDelayProcessReportEventJob],执行结果:{}",RESULT_FAIL);
            return RESULT_FAIL;
        }

        try {
            // The service is looked up on every call rather than cached, and the generic cast is
            // unchecked.
            IExceedStorage<Map<String, Object>> report_waiting_delay_process_storage_service  =
                    (IExceedStorage<Map<String, Object>>)ServiceUtils.getService(m_report_waiting_delay_process_storage_service);
            report_waiting_delay_process_storage_service.add(data);
        } catch (Exception e) {
            // Any failure is logged and turned into Fail.
            LogUtils.warn(e);
            LogUtils.debugFormat("Exec [CreateDelayProcessReportEventJob],执行结果:{}",RESULT_FAIL);
            return RESULT_FAIL;
        }
        LogUtils.debugFormat("Exec [CreateDelayProcessReportEventJob],执行结果:{}",RESULT_SUCCESS);
        return RESULT_SUCCESS;
    }

}
