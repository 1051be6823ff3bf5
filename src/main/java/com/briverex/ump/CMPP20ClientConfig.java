/*
 * One gateway link's settings are held here, filled by load from a string map. That map comes from
 * an XML file or XML string, or from the Gateway config named in a service config. load overwrites
 * every setting, using defaults for missing or non-numeric integers and false for missing flags.
 * setConfig and most getters share the object lock, so those getters never read while a reload is
 * in progress. The sliding-window, sign-user and limit-speed getters do not take the lock.
 */
package com.briverex.ump;

import com.ws.cedf.config.ConfigUtils;
import com.ws.commons.utils.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Settings of a CMPP 2.0 gateway link. ConfigFileName and LimitSpeed come from the service's
 * config, the rest from conf/Gateway/&lt;ConfigFileName&gt;.xml.
 */
public class CMPP20ClientConfig
{
	static final String PARAM_CONFIG_FILE_NAME = "ConfigFileName";
	static final String PARAM_LIMIT_SPEED = "LimitSpeed";

	// SMG 地址
	String m_smg_address = "";
	// SMG 端口
	int m_smg_port = 7890;
	// 最大连接数
	int m_max_conn_num = 1;
	// 接入号
	String m_sp_service_code = "";
	// 企业代码
	String m_sp_corp_id = "";
	// 鉴权认证密码
	String m_sp_password = "";
	// 短信在网关的驻留时间(分钟)
	int m_smg_stay_minutes = 0;
	// 服务类型
	String m_service_type = "";
	// 固定接入码长度
	int m_fixed_service_code_len = 0;
	// 允许接入码列表
	ArrayList<String> m_allowed_service_code_list = new ArrayList<String>();
	// Seconds to wait for a SUBMIT_RESP; CMPP20Client turns 0 or less into 1 s.
	int m_submit_resp_timeout = 60;
	boolean m_support_long_sms = false;
	boolean m_support_wap_push = false;
	// 后置签名
	boolean m_support_sign = false;
	// 前置签名
	boolean m_support_front_sign = false;
	// 通道签名
	boolean m_support_channel_sign = false;
	// 规避网关签名
	boolean m_avoid_smg_signature = false;
	// 接入号不带用户尾号
	boolean m_exclude_tail_no = false;
	boolean m_sign_format = false;
	boolean m_is_test_mode = false;
	int m_max_sms_len = 70;
	// 通道签名长度(字符)
	int channelSignLength = 0;
	/**
	 * Taken from SlidingWindowSize and SlidingWindowTimeOut; the timeout defaults to 2 * 60 = 120.
	 */
	int msg_sliding_window_size = 16;
	int msg_sliding_window_timeout = 2 * 60;
	/**
	 * Split from QJSignUserList on the bar. It stays null when the setting is absent, so callers
	 * must check for null.
	 */
	String[] qjsignUserList = null;

	private String config_file_name;
	/**
	 * Only the Map constructor sets this; after the path constructor or setConfig it stays null.
	 */
	Map<String, Object> limit_speed_config = null;
	int limitSpeedCycle = 1;
	/**
	 * LimitSpeedMaxCount stays -1 unless it is given; LimitSpeedCycle defaults to 1.
	 */
	int limitSpeedMaxCount = -1;

	/**
	 * Every field keeps its initializer default and config_file_name stays null until setConfig is
	 * called.
	 */
	public CMPP20ClientConfig()
	{
	}

	/**
	 * Reads an XML file; the config name is the file name without its extension.
	 */
	public CMPP20ClientConfig(String config_path)
	{
		String file_name = new File(config_path).getName();
		// For example, "conf/Gateway/gw1.xml" gives "gw1", and "a.b.xml" gives "a.b" because only
		// the last extension is cut.
		this.config_file_name = file_name.contains(".") ? file_name.substring(0, file_name.lastIndexOf('.')) : file_name;
		String config_xml = XmlUtils.FileToXMLString(config_path);
		// A null result means the file could not be read. Failing here stops a link from starting
		// with defaults alone.
		if (config_xml == null)
		{
			throw new RuntimeException("CMPP20Client config " + config_path + " can't be read");
		}
		setConfig(config_xml);
	}

	public CMPP20ClientConfig(Map<String, Object> config)
	{
		this.config_file_name = (String) config.get(PARAM_CONFIG_FILE_NAME);
		if (this.config_file_name == null || this.config_file_name.isEmpty())
		{
			throw new RuntimeException("CMPP20GatewayAgentService config <" + PARAM_CONFIG_FILE_NAME + "> is null");
		}

		// This is an unchecked cast, so a LimitSpeed value that is not a map throws
		// ClassCastException.
		this.limit_speed_config = (Map<String, Object>) config.get(PARAM_LIMIT_SPEED);
		if (limit_speed_config == null || limit_speed_config.isEmpty())
		{
			throw new RuntimeException("CMPP20GatewayAgentService config <" + PARAM_LIMIT_SPEED + "> is null");
		}

		// The gateway settings are found by the bare file name in the Gateway config group.
		Map<String, Object> gateway_config = (Map<String, Object>) ConfigUtils.getConfig("Gateway", this.config_file_name);
		if (gateway_config == null || gateway_config.isEmpty())
		{
			throw new RuntimeException("CMPP20GatewayAgentService config " + this.config_file_name + " is null");
		}
		load(gateway_config);
	}

	/**
	 * Reads the settings from an XML document with the same elements as the Gateway config file.
	 */
	public synchronized void setConfig(String config_xml)
	{
		try
		{
			// Any parse or cast error is rethrown unchecked. Settings that load assigned before
			// the failing one keep their new values.
			load(XmlUtils.XMLString2MAP(config_xml));
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private void load(Map<String, Object> gateway_config)
	{
		// String settings are taken as they are, so a missing element sets the field to null, not
		// to the "" initializer.
		m_smg_address = (String) gateway_config.get("SMGAddress");
		m_smg_port = getInt(gateway_config, "SMGPort", 7890);
		// MaxConnNum below 1, such as 0 or -3, becomes 1.
		m_max_conn_num = Math.max(1, getInt(gateway_config, "MaxConnNum", 1));
		m_sp_service_code = (String) gateway_config.get("ServiceCode");
		m_sp_corp_id = (String) gateway_config.get("CorpID");
		m_sp_password = (String) gateway_config.get("Password");
		m_smg_stay_minutes = getInt(gateway_config, "SMGStayMinutes", 0);
		m_service_type = (String) gateway_config.get("ServiceType");
		m_fixed_service_code_len = getInt(gateway_config, "FixedServiceCodeLen", 0);
		// The list is cleared first so a reload through setConfig replaces it instead of appending
		// to it.
		m_allowed_service_code_list.clear();
		String allowed_service_code = (String) gateway_config.get("AllowedServiceCode");
		if (allowed_service_code != null)
		{
			// For example, "1069; ;10690" gives [1069, 10690]: each code is trimmed and blank
			// entries are dropped.
			for (String service_code : allowed_service_code.split(";"))
			{
				if (service_code.trim().length() > 0)
					m_allowed_service_code_list.add(service_code.trim());
			}
		}
		m_submit_resp_timeout = getInt(gateway_config, "SubmitRespTimeout", 60);
		m_support_long_sms = Boolean.parseBoolean((String) gateway_config.get("SupportLongSms"));
		m_support_wap_push = Boolean.parseBoolean((String) gateway_config.get("SupportWapPush"));
		m_support_sign = Boolean.parseBoolean((String) gateway_config.get("SupportSign"));
		m_support_front_sign = Boolean.parseBoolean((String) gateway_config.get("SupportFrontSign"));
		m_support_channel_sign = Boolean.parseBoolean((String) gateway_config.get("SupportChannelSign"));
		m_avoid_smg_signature = Boolean.parseBoolean((String) gateway_config.get("AvoidSMGSignature"));
		m_exclude_tail_no = Boolean.parseBoolean((String) gateway_config.get("ExcludeTailNo"));
		m_sign_format = Boolean.parseBoolean((String) gateway_config.get("SignFormat"));
		// Unlike the other flags, which need "true", TestMode is on only for "YES" in any letter
		// case.
		m_is_test_mode = "YES".equalsIgnoreCase((String) gateway_config.get("TestMode"));
		m_max_sms_len = getInt(gateway_config, "MaxSmsLen", 70);
		channelSignLength = getInt(gateway_config, "ChannelSignLength", 0);
		msg_sliding_window_size = getInt(gateway_config, "SlidingWindowSize", 16);
		msg_sliding_window_timeout = getInt(gateway_config, "SlidingWindowTimeOut", 2 * 60);
		String qjsign_user_list = (String) gateway_config.get("QJSignUserList");
		// split takes a regular expression, so the bar is escaped; "a|b" gives [a, b].
		qjsignUserList = qjsign_user_list == null ? null : qjsign_user_list.split("\\|");
		limitSpeedCycle = getInt(gateway_config, "LimitSpeedCycle", 1);
		limitSpeedMaxCount = getInt(gateway_config, "LimitSpeedMaxCount", -1);
	}

	private static int getInt(Map<String, Object> config, String key, int default_value)
	{
		try
		{
			// Missing keys (NullPointerException from trim), non-string values and bad numbers all
			// fall back to the default. For example, " 7891 " gives 7891 and "x" gives the
			// default.
			return Integer.parseInt(((String) config.get(key)).trim());
		}
		catch (Exception e)
		{
			return default_value;
		}
	}

	public String getConfigFileName()
	{
		return config_file_name;
	}

	public synchronized String getSMGAddress()
	{
		return m_smg_address;
	}

	public synchronized int getSMGPort()
	{
		return m_smg_port;
	}

	public synchronized int getMaxConnNum()
	{
		return m_max_conn_num;
	}

	public synchronized String getSPServiceCode()
	{
		return m_sp_service_code;
	}

	public synchronized String getSPCorpID()
	{
		return m_sp_corp_id;
	}

	public synchronized String getSPPassword()
	{
		return m_sp_password;
	}

	public synchronized int getSMGStayMinutes()
	{
		return m_smg_stay_minutes;
	}

	public synchronized String getServiceType()
	{
		return m_service_type;
	}

	public synchronized int getFixedServiceCodeLen()
	{
		return m_fixed_service_code_len;
	}

	/**
	 * This returns the live list, which load clears and refills, so a holder of it sees the next
	 * reload's changes.
	 */
	public synchronized ArrayList<String> getAllowedServiceCodeList()
	{
		return m_allowed_service_code_list;
	}

	public synchronized int getSubmitRespTimeout()
	{
		return m_submit_resp_timeout;
	}

	public synchronized boolean isSupportLongSms()
	{
		return m_support_long_sms;
	}

	public synchronized boolean isSupportWapPush()
	{
		return m_support_wap_push;
	}

	public synchronized boolean isSupportSign()
	{
		return m_support_sign;
	}

	public synchronized boolean isSupportFrontSign()
	{
		return m_support_front_sign;
	}

	public synchronized boolean isSupportChannelSign()
	{
		return m_support_channel_sign;
	}

	public synchronized boolean isAvoidSMGSignature()
	{
		return m_avoid_smg_signature;
	}

	public synchronized boolean isExcludeTailNo()
	{
		return m_exclude_tail_no;
	}

	public synchronized boolean isSignFormat()
	{
		return m_sign_format;
	}

	public synchronized boolean isTestMode()
	{
		return m_is_test_mode;
	}

	public synchronized int getMaxSmsLen()
	{
		return m_max_sms_len;
	}

	public synchronized int getChannelSignLength()
	{
		return channelSignLength;
	}

	public int getMsg_sliding_window_size()
	{
		return msg_sliding_window_size;
	}

	public int getMsg_sliding_window_timeout()
	{
		return msg_sliding_window_timeout;
	}

	public String[] getQjsignUserList()
	{
		return qjsignUserList;
	}

	public Map<String, Object> getLimitSpeedConfig()
	{
		return limit_speed_config;
	}

	public int getLimitSpeedCycle()
	{
		return limitSpeedCycle;
	}

	public int getLimitSpeedMaxCount()
	{
		return limitSpeedMaxCount;
	}
}
