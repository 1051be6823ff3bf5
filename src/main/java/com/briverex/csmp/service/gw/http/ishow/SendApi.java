/*
 * Sends SMS requests to the gateway as JSON POSTs. init copies the send URL and sets JSON Accept
 * and Content-Type headers, formatParam builds the timestamped and signed body, and smsSend posts
 * that body and returns the raw reply string.
 */
package com.briverex.csmp.service.gw.http.ishow;

import com.alibaba.fastjson.JSON;
import com.ws.commons.utils.HttpRequestUtils;
import com.ws.commons.utils.MD5Util;
import com.ws.log.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class SendApi {
    
    String smsSendUrl = null;
    Map<String, String> headers = new HashMap<>();
    
    public void init(IShowHttpConfig config) {
        smsSendUrl = config.getSmsSendUrl();
        headers.put("Accept", "application/json;charset=UTF-8");
        headers.put("Content-Type", "application/json;charset=UTF-8");
    }
    
    public String smsSend(String appkey, String secret, String sendtype, String dst, String content) {
        String param = null;
        try {
            param = formatParam(appkey, secret, sendtype, dst, content);
            // formatParam returns null only when all five arguments are null, and in that case an
            // empty body is still posted.
            if (param == null)
                param = "";
            String httpAnswer = HttpRequestUtils.sendPostByHttps(smsSendUrl, param, headers, false);
            if ( (param != null) && (!(param.isEmpty())) )
                LogUtils.debugFormat("调用ISowHttp网关的sms_api/v1/sms_msg接口发生数据，发送参数为：{},发送结果为：{}", param, httpAnswer);
            return httpAnswer;
        } catch (Exception e) {
            // Any failure, whether from building the body or from the HTTP call, is rethrown
            // unchecked with the original exception as its cause.
            throw new RuntimeException(e);
        }
    }
    
    public String formatParam(String appkey, String secret, String sendtype, String dst, String content) {
        if ( (appkey == null) && (secret == null) && (sendtype == null) && (dst == null) && (content == null) )
            return null;
        
        Map<String, String> param = new HashMap<>();
        
        long now = System.currentTimeMillis();
        // The timestamp is in whole seconds; for example, 1700000000123 ms becomes "1700000000".
        String str_now = String.valueOf(now / 1000);
        
        param.put("appkey", appkey);
        param.put("timestamp", str_now);
        // The signature hashes the seconds string followed by the secret and keeps the hash from
        // index 16 onward. A null secret is concatenated as the text "null".
        param.put("signature", MD5Util.MD5(str_now+secret, true).substring(16));
        param.put("sendtype", sendtype);
        param.put("dst", dst);
        param.put("content", content);
        
        return JSON.toJSONString(param);
    }
    
    
}
