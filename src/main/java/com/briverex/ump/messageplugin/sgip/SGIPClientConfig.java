/*
 * Holds the settings of one SGIP gateway link, filled either from an XML string or file, or from a
 * service map plus the Gateway config it names. Both paths end in load, which copies each key of a
 * flat map into the fields, numbers through getInt and flags from their text. The map constructor
 * fails fast when ConfigFileName, LimitSpeed or the Gateway config is missing. load and the
 * synchronized getters share the object's lock, so those getters never see a reload from setConfig
 * half applied.
 */
package com.briverex.ump.messageplugin.sgip;

import com.ws.cedf.config.ConfigUtils;
import com.ws.commons.utils.XmlUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Settings of one SGIP 1.2 link: ConfigFileName and LimitSpeed come from the service's map, the
 * rest from getConfig("Gateway", ConfigFileName), as SMGP30ClientConfig loads its own.
 */
public class SGIPClientConfig {

	/**
	 * ConfigFileName and LimitSpeed are read from the service's own map; every other key comes
	 * from the gateway config handed to load.
	 */
	private static final String PARAM_CONFIG_FILE_NAME = "ConfigFileName";
	private static final String PARAM_LIMIT_SPEED = "LimitSpeed";
	private static final String PARAM_SMG_ADDRESS = "SMGAddress";
	private static final String PARAM_SMG_PORT = "SMGPort";
	private static final String PARAM_NODE_ID = "NodeID";
	private static final String PARAM_USER_NAME = "UserName";
	private static final String PARAM_PASSWORD = "Password";
	private static final String PARAM_CORP_ID = "CorpID";
	private static final String PARAM_SERVICE_CODE = "ServiceCode";
	private static final String PARAM_SERVICE_TYPE = "ServiceType";
	private static final String PARAM_CHARGE_NUMBER = "ChargeNumber";
	private static final String PARAM_SERVICE_PORT = "ServicePort";
	private static final String PARAM_FIXED_SERVICE_CODE_LEN = "FixedServiceCodeLen";
	private static final String PARAM_MAX_SERVICE_CODE_LEN = "MaxServiceCodeLen";
	private static final String PARAM_SMG_STAY_MINUTES = "SMGStayMinutes";
	private static final String PARAM_SUBMIT_RESP_TIMEOUT = "SubmitRespTimeout";
	private static final String PARAM_SUPPORT_LONG_SMS = "SupportLongSms";
	private static final String PARAM_SUPPORT_WAP_PUSH = "SupportWapPush";
	private static final String PARAM_SUPPORT_SIGN = "SupportSign";
	private static final String PARAM_SIGN_FORMAT = "SignFormat";
	private static final String PARAM_MAX_SMS_LEN = "MaxSmsLen";
	private static final String PARAM_TEST_MODE = "TestMode";
	private static final String PARAM_SLIDING_WINDOW_SIZE = "SlidingWindowSize";
	private static final String PARAM_SLIDING_WINDOW_TIMEOUT = "SlidingWindowTimeOut";
	private static final String PARAM_QJ_SIGN_USER_LIST = "QJSignUserList";
	private static final String PARAM_LIMIT_SPEED_CYCLE = "LimitSpeedCycle";
	private static final String PARAM_LIMIT_SPEED_MAX_COUNT = "LimitSpeedMaxCount";

	// SMG 地址与端口
	String m_smg_address = "";
	/**
	 * Numeric defaults here match load's fallbacks, but string fields take the map value as it
	 * stands, so a key missing from the config leaves them null, not empty.
	 */
	int m_smg_port = 8801;
	// 节点编号: NodeID + CorpID 组成消息序列号的第一段, 必须是数字
	String m_node_id = "";
	// Bind 登录名与密码
	String m_sp_user_name = "";
	String m_sp_password = "";
	// 企业代码
	String m_sp_corp_id = "";
	// 接入号
	String m_sp_service_code = "";
	// 业务代码
	String m_service_type = "";
	// 计费号码, 空则向接收者计费
	String m_charge_number = "";
	// 平台监听端口, SMG 回连投递状态报告与上行
	int m_service_port = 8802;
	// 固定接入码长度, 最大接入码长度
	int m_fixed_service_code_len = 0;
	int m_max_service_code_len = 21;
	// SMG 连接驻留时间
	int m_smg_stay_minutes = 0;
	// Submit_Resp响应超时(秒); ≤ 0 makes SGIPClient drop waiting answers after 1 s
	int m_submit_resp_timeout = 120;
	/**
	 * Each flag is true only for the text "true" in any case; a missing key or other text gives
	 * false.
	 */
	boolean m_support_long_sms = false;
	boolean m_support_wap_push = false;
	boolean m_support_sign = false;
	boolean m_sign_format = false;
	// 最大短信长度, 用作除数
	int m_max_sms_len = 70;
	/**
	 * Test mode instead needs "YES" in any case, so "true" leaves it off.
	 */
	boolean m_is_test_mode = false;
	// 消息滑动窗尺寸与超时(秒)
	int msg_sliding_window_size = 16;
	int msg_sliding_window_timeout = 2 * 60;
	// 使用全角括号签名的用户列表
	List<String> m_qj_sign_user_list = null;

	/**
	 * Set by the map constructor from ConfigFileName or by readConfigFromFile from the file name;
	 * setConfig and load never change it.
	 */
	private String config_file_name;

	// 限速发送配置
	Map<String, Object> limit_speed_config = null;
	/**
	 * Both come from the gateway config, not from the LimitSpeed map, and start at the same values
	 * load falls back to.
	 */
	int limitSpeedCycle = 1;
	int limitSpeedMaxCount = -1;

	/**
	 * setConfig can fill the settings later, but config_file_name stays null unless
	 * readConfigFromFile runs.
	 */
	public SGIPClientConfig() {
	}

	/**
	 * Loads settings from an XML file whose root is Config; the file name without its extension
	 * becomes the config file name.
	 */
	public SGIPClientConfig(String config_path) {
		// readConfigFromFile turns every failure into null, so this check is how a bad or
		// unreadable path surfaces.
		String config_str = this.readConfigFromFile(config_path);
		if (config_str == null) {
			throw new RuntimeException("SGIPClient config " + config_path + " can not be read");
		}
		// An unparsable file also throws, wrapped by setConfig; limit_speed_config is never set on
		// this path and stays null.
		this.setConfig(config_str);
	}

	@SuppressWarnings("unchecked")
	public SGIPClientConfig(Map<String, Object> config) {
		this.config_file_name = (String) config.get(PARAM_CONFIG_FILE_NAME);
		if (this.config_file_name == null || this.config_file_name.isEmpty()) {
			throw new RuntimeException("SGIP12GatewayAgentService config <ConfigFileName> is null");
		}

		// Kept as given for getLimitSpeedConfig; only its presence and non-emptiness are checked
		// here.
		this.limit_speed_config = (Map<String, Object>) config.get(PARAM_LIMIT_SPEED);
		if (this.limit_speed_config == null || this.limit_speed_config.isEmpty()) {
			throw new RuntimeException("SGIP12GatewayAgentService config <LimitSpeed> is null");
		}

		// getConfig logs and returns null both when the config is missing and when it can't be
		// read, so either case ends in the exception below.
		Map<String, Object> gateway_config = (Map<String, Object>) ConfigUtils.getConfig("Gateway", this.config_file_name);
		if (gateway_config == null || gateway_config.isEmpty()) {
			throw new RuntimeException("SGIP12GatewayAgentService config " + this.config_file_name + " is null");
		}
		load(gateway_config);
	}

	public String readConfigFromFile(String file_name) {
		try {
			// Resolved against the working directory after trimming, e.g. " conf/sgip.xml "
			// becomes <working dir>/conf/sgip.xml.
			File file = new File(new File("").getCanonicalPath(), file_name.trim());
			String name = file.getName();
			// Drops the last extension, e.g. a.b.xml gives a.b; a name whose only dot leads, such
			// as .xml, stays whole because the index must be above 0.
			this.config_file_name = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
			FileInputStream fis = new FileInputStream(file);
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
				byte[] buf = new byte[1024];
				int len;
				while ((len = fis.read(buf)) > 0) {
					baos.write(buf, 0, len);
				}
				// Decoded as GB2312, so non-ASCII text in the file must use that encoding.
				return new String(baos.toByteArray(), "GB2312");
			} finally {
				fis.close();
			}
		} catch (Exception e) {
			// A missing file, read error or unsupported charset all give null; config_file_name
			// may already be set by then.
			return null;
		}
	}

	/**
	 * Applies the settings of an XML whose root is Config.
	 */
	public synchronized void setConfig(String config_xml) {
		try {
			// Parse failures and a nested element under a string key, which fails its String cast
			// in load, both surface as the RuntimeException below.
			load(XmlUtils.XMLString2MAP(config_xml));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// Absent or malformed values fall back to the defaults, as in SMGP30ClientConfig.
	private synchronized void load(Map<String, Object> gateway_config) {
		// Every call replaces every setting, so a key left out of a reload reverts to its fallback
		// instead of keeping the earlier value.
		this.m_smg_address = (String) gateway_config.get(PARAM_SMG_ADDRESS);
		this.m_smg_port = getInt(gateway_config, PARAM_SMG_PORT, 8801);
		this.m_node_id = (String) gateway_config.get(PARAM_NODE_ID);
		this.m_sp_user_name = (String) gateway_config.get(PARAM_USER_NAME);
		this.m_sp_password = (String) gateway_config.get(PARAM_PASSWORD);
		this.m_sp_corp_id = (String) gateway_config.get(PARAM_CORP_ID);
		this.m_sp_service_code = (String) gateway_config.get(PARAM_SERVICE_CODE);
		this.m_service_type = (String) gateway_config.get(PARAM_SERVICE_TYPE);
		this.m_charge_number = (String) gateway_config.get(PARAM_CHARGE_NUMBER);
		this.m_service_port = getInt(gateway_config, PARAM_SERVICE_PORT, 8802);
		this.m_fixed_service_code_len = getInt(gateway_config, PARAM_FIXED_SERVICE_CODE_LEN, 0);
		this.m_max_service_code_len = getInt(gateway_config, PARAM_MAX_SERVICE_CODE_LEN, 21);
		this.m_smg_stay_minutes = getInt(gateway_config, PARAM_SMG_STAY_MINUTES, 0);
		this.m_submit_resp_timeout = getInt(gateway_config, PARAM_SUBMIT_RESP_TIMEOUT, 120);
		this.m_support_long_sms = Boolean.parseBoolean((String) gateway_config.get(PARAM_SUPPORT_LONG_SMS));
		this.m_support_wap_push = Boolean.parseBoolean((String) gateway_config.get(PARAM_SUPPORT_WAP_PUSH));
		this.m_support_sign = Boolean.parseBoolean((String) gateway_config.get(PARAM_SUPPORT_SIGN));
		this.m_sign_format = Boolean.parseBoolean((String) gateway_config.get(PARAM_SIGN_FORMAT));
		this.m_max_sms_len = getInt(gateway_config, PARAM_MAX_SMS_LEN, 70);
		this.m_is_test_mode = "YES".equalsIgnoreCase((String) gateway_config.get(PARAM_TEST_MODE));
		this.msg_sliding_window_size = getInt(gateway_config, PARAM_SLIDING_WINDOW_SIZE, 16);
		this.msg_sliding_window_timeout = getInt(gateway_config, PARAM_SLIDING_WINDOW_TIMEOUT, 2 * 60);
		String qj_sign_user_list = (String) gateway_config.get(PARAM_QJ_SIGN_USER_LIST);
		// Splits on a literal |, e.g. "u1|u2" gives [u1, u2]; split drops trailing empty entries
		// and Arrays.asList gives a fixed-size list.
		this.m_qj_sign_user_list = qj_sign_user_list == null ? null : Arrays.asList(qj_sign_user_list.split("\\|"));
		this.limitSpeedCycle = getInt(gateway_config, PARAM_LIMIT_SPEED_CYCLE, 1);
		this.limitSpeedMaxCount = getInt(gateway_config, PARAM_LIMIT_SPEED_MAX_COUNT, -1);
	}

	/**
	 * Parses the trimmed text, or returns default_value when the key is missing, not a String, or
	 * not a decimal int; e.g. " 30 " gives 30, "30s" the default, and -5 stays -5.
	 */
	private static int getInt(Map<String, Object> config, String key, int default_value) {
		try {
			return Integer.parseInt(((String) config.get(key)).trim());
		} catch (Exception e) {
			return default_value;
		}
	}

	public String getConfigFileName() {
		return this.config_file_name;
	}

	public synchronized String getSMGAddress() {
		return this.m_smg_address;
	}

	public synchronized int getSMGPort() {
		return this.m_smg_port;
	}

	public synchronized String getNodeID() {
		return this.m_node_id;
	}

	public synchronized String getSPUserName() {
		return this.m_sp_user_name;
	}

	public synchronized String getSPPassword() {
		return this.m_sp_password;
	}

	public synchronized String getSPCorpID() {
		return this.m_sp_corp_id;
	}

	public synchronized String getSPServiceCode() {
		return this.m_sp_service_code;
	}

	public synchronized String getServiceType() {
		return this.m_service_type;
	}

	public synchronized String getChargeNumber() {
		return this.m_charge_number;
	}

	public synchronized int getServicePort() {
		return this.m_service_port;
	}

	public synchronized int getFixedServiceCodeLen() {
		return this.m_fixed_service_code_len;
	}

	public synchronized int getMaxServiceCodeLen() {
		return this.m_max_service_code_len;
	}

	public synchronized int getSMGStayMinutes() {
		return this.m_smg_stay_minutes;
	}

	public synchronized int getSubmitRespTimeout() {
		return this.m_submit_resp_timeout;
	}

	public synchronized boolean isSupportLongSms() {
		return this.m_support_long_sms;
	}

	public synchronized boolean isSupportWapPush() {
		return this.m_support_wap_push;
	}

	public synchronized boolean isSupportSign() {
		return this.m_support_sign;
	}

	public synchronized boolean isSignFormat() {
		return this.m_sign_format;
	}

	public synchronized int getMaxSmsLen() {
		return this.m_max_sms_len;
	}

	public synchronized boolean isTestMode() {
		return this.m_is_test_mode;
	}

	public int getMsg_sliding_window_size() {
		return msg_sliding_window_size;
	}

	public int getMsg_sliding_window_timeout() {
		return msg_sliding_window_timeout;
	}

	public List<String> getQjSignUserList() {
		return m_qj_sign_user_list;
	}

	/**
	 * Null for an object built from a file path or by the no-argument constructor.
	 */
	public Map<String, Object> getLimitSpeedConfig() {
		return limit_speed_config;
	}

	public int getLimitSpeedCycle() {
		return limitSpeedCycle;
	}

	public int getLimitSpeedMaxCount() {
		return limitSpeedMaxCount;
	}
}
