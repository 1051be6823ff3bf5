/*
 * Decides whether a message may be sent under the user's send limit. Messages already sent at
 * least once pass straight through. For users with a limit, a count is fetched from the configured
 * gateway agent service and handed, with the user's limit strategy and the record, to the
 * configured send-count check service. Both service ids must be set in init before exec runs.
 */
package com.briverex.csmp.job;

import com.briverex.csmp.service.ICheckMessageSendCountService;
import com.briverex.csmp.service.IComunicationService;
import com.briverex.csmp.service.user.UserUtils;
import com.ws.cedf.flow.IJob;
import com.ws.cedf.service.ServiceUtils;
import com.ws.log.LogUtils;

import java.util.Map;

public class CheckMessageSendCountJob implements IJob {

    private static final String RESULT_SENDABLE = "Sendable";
    private static final String RESULT_UNSENDABLE = "Unsendable";
    /**
     * Id of the service that applies the limit check; looked up by ServiceUtils on each exec call.
     */
    String m_check_message_send_count_service  = null;
    /**
     * Id of the gateway agent service that supplies the count passed to the limit check.
     */
    String m_gateway_agent_service_id = null;

    static final String PARAM_CHECK_MESSAGE_SEND_COUNT_SERVICE = "CheckMessageSendCountService";
    static final String PARAM_GATEWAY_AGENT_SERVICE_ID = "GatewayAgentServiceId";

    @Override
    public void init(Map<String, Object> config) {
        // Fails fast at setup: a null or empty config, or a missing or empty value for either
        // service id, throws RuntimeException.
        if(config == null || config.isEmpty()){
            throw new RuntimeException("CheckMessageSendCountJob config is null");
        }

        m_check_message_send_count_service  = (String)config.get(PARAM_CHECK_MESSAGE_SEND_COUNT_SERVICE);
        if(m_check_message_send_count_service == null || m_check_message_send_count_service.isEmpty()){
            throw new RuntimeException("CheckMessageSendCountJob config <CheckMessageSendCountService> is null");
        }

        m_gateway_agent_service_id = (String)config.get(PARAM_GATEWAY_AGENT_SERVICE_ID);
        if(m_gateway_agent_service_id == null || m_gateway_agent_service_id.isEmpty()){
            throw new RuntimeException("CheckMessageSendCountJob config <GatewayAgentServiceId> is null");
        }
    }

    @Override
    public String exec(Map<String, Object> data) {
        LogUtils.debugFormat("Exec [CheckMessageSendCountJob],入口参数:{}",data);

        String userid = (String) data.get("userId");
        String send_times = (String) data.get("msgSndTimes");

        // A send count of 1 or more skips the limit check entirely. A non-numeric value makes
        // Integer.valueOf throw NumberFormatException out of exec.
        if(send_times != null && !send_times.isEmpty()){
            if(Integer.valueOf(send_times) >=1 ){
                LogUtils.debugFormat("Exec [CheckMessageSendCountJob],执行结果:{}",RESULT_SENDABLE);
                return RESULT_SENDABLE;
            }

        }
        // Users for whom UserUtils reports no limit skip both service lookups and get Sendable at
        // the end.
        if(UserUtils.hasLimit(userid)){

            IComunicationService gw_service  =
                    (IComunicationService)ServiceUtils.getService(m_gateway_agent_service_id);
            // The count comes back as Object and is cast to Integer, then passed to check as a
            // string.
            Integer fee_count = (Integer) gw_service.getSomeAttribute(data);

            ICheckMessageSendCountService service  =
                    (ICheckMessageSendCountService)ServiceUtils.getService(m_check_message_send_count_service);

            if(service.check(UserUtils.getLimitStrategy(userid), data, fee_count.toString())){
                LogUtils.debugFormat("Exec [CheckMessageSendCountJob],执行结果:{}",RESULT_SENDABLE);
                return RESULT_SENDABLE;
            }else{
                // Marks the record failed with reason "RLmtCnt", which CheckMessageStatusJob later
                // reads as Unsendable.
                data.put("msgStat", "Fail");
                data.put("failReason", "RLmtCnt");
                LogUtils.debugFormat("Exec [CheckMessageSendCountJob],执行结果:{}",RESULT_UNSENDABLE);
                return RESULT_UNSENDABLE;
            }
        }
        LogUtils.debugFormat("Exec [CheckMessageSendCountJob],执行结果:{}",RESULT_SENDABLE);
        return RESULT_SENDABLE;
    }
}
