/*
 * Loads the settings for the HTTP SMS gateway in two steps. The caller's map supplies
 * ConfigFileName and LimitSpeed, and ConfigUtils.getConfig("Gateway", ConfigFileName) then
 * supplies the credentials, the send URL, the signature options and the limits. A required string
 * that is missing or empty throws RuntimeException and stops construction. Numeric entries that
 * are missing or unparsable fall back to fixed defaults. The finished object is passed to init on
 * SendApi, ReportHandleService and MOHandleService, which read it through the getters.
 */
package com.briverex.csmp.service.gw.http.ishow;

import com.ws.cedf.config.ConfigUtils;

import java.util.Map;

public class IShowHttpConfig {
    
    String appkey;
    String secret1;
    String secret2;
    String scode;
    
    String smsSendUrl;
    /**
     * This initializer has no lasting effect, because the constructor always reassigns the field
     * and leaves it false unless SupportChannelSign is "yes".
     */
    boolean supportChannelSign = true;
    int channelSignLength;
    boolean frontSign = false;
    String signFormat;
    /**
     * The constructor overwrites this value, falling back to 70 when MaxSmsLen is missing or
     * cannot be parsed.
     */
    int maxSmsLen = 70;
    
    String config_file_name;
    /**
     * The constructor never sets this field, so it changes only through setTestMode.
     */
    boolean testMode = false;
    
    /**
     * Comes from the caller's map rather than from the gateway file, and is kept as the raw nested
     * map.
     */
    Map<String, Object> limit_speed_config = null;

    int limitSpeedCycle = 1;
    /**
     * Stays -1 unless LimitSpeedMaxCount parses as an integer.
     */
    int limitSpeedMaxCount = -1;
    
    @SuppressWarnings("unchecked")
    public IShowHttpConfig(Map<String, Object> config) {
        scode = null;
        
        config_file_name = (String) config.get("ConfigFileName");
        if ( (config_file_name == null) || config_file_name.isEmpty() )
            throw new RuntimeException("HttpGatewayAgentService config <ConfigFileName> is null");
        
        // The cast is unchecked, so a LimitSpeed value that is not a map only fails later, when
        // its entries are used.
        limit_speed_config = (Map<String, Object>) config.get("LimitSpeed");
        if ( (limit_speed_config == null) || limit_speed_config.isEmpty() )
            throw new RuntimeException("HttpGatewayAgentService config <LimitSpeed> is null");
        
        // The file name checked above selects which configuration source supplies the "Gateway"
        // section, so that check must come first.
        Map<String, Object> gateway_config = (Map<String, Object>) ConfigUtils.getConfig("Gateway", config_file_name);
        if ( (gateway_config == null) || gateway_config.isEmpty() )
            throw new RuntimeException("HttpGatewayAgentService config " + config_file_name + " is null");
        
        appkey = (String) gateway_config.get("Appkey");
        if ( (appkey == null) || appkey.isEmpty() )
            throw new RuntimeException("HttpGatewayAgentService config <Appkey> is null");

        secret1 = (String) gateway_config.get("Secret1");
        if ( (secret1 == null) || secret1.isEmpty() )
            throw new RuntimeException("HttpGatewayAgentService config <Secret1> is null");

        secret2 = (String) gateway_config.get("Secret2");
        if ( (secret2 == null) || secret2.isEmpty() )
            throw new RuntimeException("HttpGatewayAgentService config <Secret2> is null");
        
        // Scode is optional: unlike the other strings, a missing value leaves the field null and
        // no exception is thrown.
        scode = (String) gateway_config.get("Scode");
        if (scode != null)
            scode.isEmpty();
        
        smsSendUrl = (String) gateway_config.get("SmsSendUrl");
        if ( (smsSendUrl == null) || smsSendUrl.isEmpty() )
            throw new RuntimeException("HttpGatewayAgentService config <SmsSendUrl> is null");
        
        try {
            // A missing entry makes parseInt(null) throw NumberFormatException, and a non-String
            // value throws ClassCastException; both are caught. For example, "abc" yields a cycle
            // of 1.
            limitSpeedCycle = Integer.parseInt((String) gateway_config.get("LimitSpeedCycle"));
        } catch (Exception e) {
            limitSpeedCycle = 1;
        }
        
        try {
            limitSpeedMaxCount = Integer.parseInt((String) gateway_config.get("LimitSpeedMaxCount"));
        } catch (Exception e) {
            limitSpeedMaxCount = -1;
        }
        
        // Comparing with the "yes" literal on the left tolerates a null entry. Any value other
        // than "yes" in any letter case, including "true", gives false.
        supportChannelSign = "yes".equalsIgnoreCase((String) gateway_config.get("SupportChannelSign"));
        
        try {
            channelSignLength = Integer.parseInt((String) gateway_config.get("ChannelSignLength"));
        } catch (Exception e) {
            // Here the fallback is -1, while an object that never reached this line would hold the
            // int default of 0.
            channelSignLength = -1;
        }
        
        frontSign = "yes".equalsIgnoreCase((String) gateway_config.get("FrontSign"));
        
        // This check runs after the optional numeric fields are parsed, so a missing SignFormat is
        // reported only once every earlier required entry is present.
        signFormat = (String) gateway_config.get("SignFormat");
        if ( (signFormat == null) || signFormat.isEmpty() )
            throw new RuntimeException("HttpGatewayAgentService config <SignFormat> is null");
        
        try {
            maxSmsLen = Integer.parseInt((String) gateway_config.get("MaxSmsLen"));
        } catch (Exception e) {
            maxSmsLen = 70;
        }
    }
    
    public String getSmsSendUrl() {
        return smsSendUrl;
    }

    public void setSmsSendUrl(String smsSendUrl) {
        this.smsSendUrl = smsSendUrl;
    }

    public boolean isSupportChannelSign() {
        return supportChannelSign;
    }

    public void setSupportChannelSign(boolean supportChannelSign) {
        this.supportChannelSign = supportChannelSign;
    }

    public int getChannelSignLength() {
        return channelSignLength;
    }

    public void setChannelSignLength(int channelSignLength) {
        this.channelSignLength = channelSignLength;
    }

    public boolean isFrontSign() {
        return frontSign;
    }

    public void setFrontSign(boolean frontSign) {
        this.frontSign = frontSign;
    }

    public String getSignFormat() {
        return signFormat;
    }

    public void setSignFormat(String signFormat) {
        this.signFormat = signFormat;
    }

    public Map<String, Object> getLimitSpeedConfig() {
        return limit_speed_config;
    }

    public void setLimitSpeedConfig(Map<String, Object> limit_speed_config) {
        this.limit_speed_config = limit_speed_config;
    }
    
    public int getLimitSpeedCycle() {
        return limitSpeedCycle;
    }

    public void setLimitSpeedCycle(int limitSpeedCycle) {
        this.limitSpeedCycle = limitSpeedCycle;
    }

    public int getLimitSpeedMaxCount() {
        return limitSpeedMaxCount;
    }

    public void setLimitSpeedMaxCount(int limitSpeedMaxCount) {
        this.limitSpeedMaxCount = limitSpeedMaxCount;
    }

    public int getMaxSmsLen() {
        return maxSmsLen;
    }

    public void setMaxSmsLen(int maxSmsLen) {
        this.maxSmsLen = maxSmsLen;
    }
    
    public boolean isTestMode() {
        return testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }
    
    public String getConfigFileName() {
        return config_file_name;
    }

    public void setConfigFileName(String config_file_name) {
        this.config_file_name = config_file_name;
    }
    
    public String getScode() {
        return scode;
    }
    
    public void setScode(String scode) {
        this.scode = scode;
    }
    
    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public String getSecret1() {
        return secret1;
    }

    public void setSecret1(String secret) {
        this.secret1 = secret;
    }
    
    public String getSecret2() {
        return secret2;
    }

    public void setSecret2(String secret2) {
        this.secret2 = secret2;
    }
}
