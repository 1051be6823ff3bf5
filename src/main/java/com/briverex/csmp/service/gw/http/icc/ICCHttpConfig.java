/*
 * Loads and validates the settings of one HTTP gateway. The agent's own map supplies the config
 * file name and the rate-limit map, and ConfigUtils then supplies the Gateway section stored under
 * that file name. Required settings throw RuntimeException when absent or empty, optional text
 * settings fall back to defaults, and numeric settings fall back whenever the value is missing or
 * does not parse. All values are fixed at construction; each setter changes a single field, so
 * derived values such as md5password are not recomputed.
 */
package com.briverex.csmp.service.gw.http.icc;

import com.ws.cedf.config.ConfigUtils;
import com.ws.commons.utils.MD5Util;

import java.util.Map;

public class ICCHttpConfig {
	String account;
	String password;
	String msgfmt = "UTF8";// 短信内容编码，默认UTF8
	String encodeType = "base64";// 内容编码方式，默认base64
	String smsSendUrl;// 单条短信下发链接
	String sendDataUrl;// 批量链接下发
	String balanceUrl;// 余额查询

	// 签名
	boolean supportChannelSign = true;
	/**
	 * Set to -1 when the value is missing or not numeric.
	 */
	int channelSignLength;
	boolean frontSign = false;
	String signFormat;// 0表示用【】,其他表示用[]

	int maxSmsLen = 70; // Http短息网关单条短信内容最大长度
	/**
	 * Never read from configuration; only setTestMode changes it.
	 */
	boolean testMode = false; // 是否开启测试模式

	// 限流器配置
	Map<String, Object> limit_speed_config = null;
	int limitSpeedCycle = 1;// 限流周期
	/**
	 * Passed together with limitSpeedCycle to blockSpeedLimit on every send; set to -1 when the
	 * value is missing or not numeric.
	 */
	int limitSpeedMaxCount = -1;// 每周期最大发送数量

	String config_file_name;

	/**
	 * MD5 of the password, computed once in the constructor and passed to SendApi on every send;
	 * setPassword does not update it.
	 */
	String md5password;
	String scode = null;// 用于上行短信时剔除服务号前缀

	public ICCHttpConfig(Map<String, Object> config) {
		// 从网关对应的属性配置中获取 配置文件名
		config_file_name = (String) config.get("ConfigFileName");
		if (config_file_name == null || config_file_name.isEmpty()) {
			throw new RuntimeException("HttpGatewayAgentService config <ConfigFileName> is null");
		}

		// 从配置文件中获取流控配置
		limit_speed_config = (Map<String, Object>) config.get("LimitSpeed");
		if (limit_speed_config == null || limit_speed_config.isEmpty()) {
			throw new RuntimeException("HttpGatewayAgentService config <LimitSpeed> is null");
		}

		// 获取Http网关所有的属性配置
		Map<String, Object> gateway_config = (Map<String, Object>) ConfigUtils.getConfig("Gateway", config_file_name);
		if (gateway_config == null || gateway_config.isEmpty()) {
			throw new RuntimeException("HttpGatewayAgentService config " + config_file_name + " is null");
		}

		// 从配置文件中获取用于绑定Http服务的Account
		account = (String) gateway_config.get("Account");
		if (account == null || account.isEmpty()) {
			throw new RuntimeException("HttpGatewayAgentService config <Account> is null");
		}

		// 从配置文件中获取用于绑定Http服务的Password
		password = (String) gateway_config.get("Password");
		if (password == null || account.isEmpty()) {
			throw new RuntimeException("HttpGatewayAgentService config <Password> is null");
		}

		this.md5password = MD5Util.MD5(password, false);

		// 从配置文件中获取用于绑定Http服务的Scode
		this.scode = (String) gateway_config.get("Scode");
		if (scode == null || scode.isEmpty()) {
			throw new RuntimeException("HttpGatewayAgentService config <Scode> is null");
		}

		// 从配置文件中获取用于绑定Http服务的Msgfmt
		this.msgfmt = (String) gateway_config.get("Msgfmt");
		if (this.msgfmt == null || this.msgfmt.isEmpty()) {
			this.msgfmt = "UTF8";
		}

		// 从配置文件中获取用于绑定Http服务的EncodeType
		this.encodeType = (String) gateway_config.get("EncodeType");
		if (this.encodeType == null || this.encodeType.isEmpty()) {
			this.encodeType = "base64";
		}

		// 从配置文件中获取用于绑定Http服务的SmsSendUrl
		this.smsSendUrl = (String) gateway_config.get("SmsSendUrl");
		if (smsSendUrl == null || smsSendUrl.isEmpty()) {
			throw new RuntimeException("HttpGatewayAgentService config <SmsSendUrl> is null");
		}

		// 从配置文件中获取用于绑定Http服务的SendDataUrl
		this.sendDataUrl = (String) gateway_config.get("SendDataUrl");
		if (sendDataUrl == null || sendDataUrl.isEmpty()) {
			throw new RuntimeException("HttpGatewayAgentService config <SendDataUrl> is null");
		}

		// 从配置文件中获取用于绑定Http服务的BalanceUrl
		this.balanceUrl = (String) gateway_config.get("BalanceUrl");
		if (balanceUrl == null || balanceUrl.isEmpty()) {
			throw new RuntimeException("HttpGatewayAgentService config <BalanceUrl> is null");
		}

		// 从配置文件中获取限流周期LimitSpeedCycle
		try {
			// parseInt of a missing value throws, so an absent key takes the default in the catch
			// just as a malformed one does; for example "abc" and no key both give 1.
			this.limitSpeedCycle = Integer.parseInt((String) gateway_config.get("LimitSpeedCycle"));
		} catch (Exception e) {
			this.limitSpeedCycle = 1;
		}

		// 从配置文件中获取每周期最大发送数量LimitSpeedMaxCount
		try {
			this.limitSpeedMaxCount = Integer.parseInt((String) gateway_config.get("LimitSpeedMaxCount"));
		} catch (Exception e) {
			this.limitSpeedMaxCount = -1;
		}

		// Only "yes", in any letter case, enables it; an absent value or any other text gives
		// false.
		this.supportChannelSign = "yes"
				.equalsIgnoreCase((String) gateway_config.get("SupportChannelSign")) ? true : false;

		try {
			this.channelSignLength = Integer.parseInt((String) gateway_config.get("ChannelSignLength"));
		} catch (Exception e) {
			this.channelSignLength = -1;
		}

		this.frontSign = "yes".equalsIgnoreCase((String) gateway_config.get("FrontSign")) ? true : false;

		// Required even when SupportChannelSign is yes, although sign reads it only when the
		// channel does not add signatures.
		this.signFormat = (String) gateway_config.get("SignFormat");
		if (this.signFormat == null || this.signFormat.isEmpty()) {
			throw new RuntimeException("HttpGatewayAgentService config <SignFormat> is null");
		}

		// 从配置文件中获取用于绑定Http服务的MaxSmsLen
		try {
			// Sets both the single-message limit and, in ICCHttp.getFeecount, the part size for
			// texts that fit; falls back to 70 on a missing or bad value.
			this.maxSmsLen = Integer.parseInt((String) gateway_config.get("MaxSmsLen"));
		} catch (Exception e) {
			this.maxSmsLen = 70;// Http短息网关单条短信内容最大长度
		}
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getMsgfmt() {
		return msgfmt;
	}

	public void setMsgfmt(String msgfmt) {
		this.msgfmt = msgfmt;
	}

	public String getEncodeType() {
		return encodeType;
	}

	public void setEncodeType(String encodeType) {
		this.encodeType = encodeType;
	}

	public String getSmsSendUrl() {
		return smsSendUrl;
	}

	public void setSmsSendUrl(String smsSendUrl) {
		this.smsSendUrl = smsSendUrl;
	}

	public String getSendDataUrl() {
		return sendDataUrl;
	}

	public void setSendDataUrl(String sendDataUrl) {
		this.sendDataUrl = sendDataUrl;
	}

	public String getBalanceUrl() {
		return balanceUrl;
	}

	public void setBalanceUrl(String balanceUrl) {
		this.balanceUrl = balanceUrl;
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

	public String getMd5password() {
		return md5password;
	}

	public void setMd5password(String md5password) {
		this.md5password = md5password;
	}

	public String getScode() {
		return scode;
	}

	public void setScode(String scode) {
		this.scode = scode;
	}
}
