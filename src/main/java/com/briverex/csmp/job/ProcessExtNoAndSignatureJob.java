/*
 * Validates a message's extension number and finds its SMS signature by passing userId, extNo and
 * msgContent to the configured UserService. On a "yes" result it stores the returned signature and
 * extNo, plus the user's serviceNoPostfix attribute, in data and returns "Success". Otherwise it
 * marks the message failed with reason "IExtSgn" and returns "Fail".
 */
package com.briverex.csmp.job;

import com.briverex.csmp.service.UserService;
import com.ws.cedf.flow.IJob;
import com.ws.cedf.service.ServiceUtils;
import com.ws.log.LogUtils;

import java.util.Map;

/**
 * 
 * <p>扩展码验证并查找短信签名</p>
 */
public class ProcessExtNoAndSignatureJob implements IJob {
	private static final String RESULT_SUCCESS = "Success";
	private static final String RESULT_FAIL = "Fail";
    String m_user_service = null;
    
    final static String PARAM_USERBASE_SERVICE = "UserService";
    
    @Override
    public void init(Map<String, Object> config) {
        // init rejects a null or empty config outright, and then also requires the UserService key
        // to name a service.
        if(config == null || config.isEmpty()) {
            throw new RuntimeException("ProcessExtNoAndSignatureJob config is null");
        }
        m_user_service = (String) config.get(PARAM_USERBASE_SERVICE);
        if(m_user_service == null ||m_user_service.isEmpty()){
            throw new RuntimeException("ProcessExtNoAndSignatureJob config <UserBaseService> is null");
        }       
    }
    
  
    @Override
    public String exec(Map<String, Object> data) {
        LogUtils.debugFormat("Exec [ProcessExtNoAndSignatureJob],入口参数:{}", data);
        if(data == null || data.isEmpty()) {
            LogUtils.debugFormat("Exec [ProcessExtNoAndSignatureJob],执行结果:{}", RESULT_FAIL);
            return RESULT_FAIL;
        }
        UserService userBaseService = (UserService)ServiceUtils.getService(m_user_service);
        String userid = (String) data.get("userId");
        String msgContent =(String) data.get("msgContent");
        String extNo = (String) data.get("extNo");
        Map<String, String> result_map = userBaseService.processExtNoAndSign(userid,extNo, msgContent);
        // The comparison ignores case, and a result map without a "result" key counts as failure.
        if("yes".equalsIgnoreCase(result_map.get("result"))) {
            String service_no_postfix = (String)userBaseService.getAttribute((String) data.get("userId"), "serviceNoPostfix");
            data.put("signature", result_map.get("sign"));
            data.put("serviceNoPostfix", service_no_postfix);
            // extNo is overwritten with the value the service returned, which replaces the one
            // passed in.
            data.put("extNo", result_map.get("extNo"));
            
            LogUtils.debugFormat("Exec [ProcessExtNoAndSignatureJob],执行结果:{}", RESULT_SUCCESS);
            return RESULT_SUCCESS;
        } else {
            // msgStat and failReason let later jobs record the rejection without calling the
            // service again.
            data.put("msgStat", "Fail");
            data.put("failReason", "IExtSgn");
            LogUtils.debugFormat("Exec [ProcessExtNoAndSignatureJob],执行结果:{}", RESULT_FAIL);
            return RESULT_FAIL; 
        }
    }
}
