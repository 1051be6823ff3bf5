/*
 * Holds the connection and behaviour settings of an SMGP 3.0 gateway client and fills them from
 * one of three sources: an XML file on disk, an XML string, or a map whose ConfigFileName selects
 * a Gateway section through ConfigUtils. The file constructor reads the file as GB2312 text with
 * readConfigFromFile and hands it to setConfig, which copies each Config element into the fields.
 * getConfig writes most fields back as XML under the same tag names. Numeric settings that are
 * missing or unparsable fall back to the same defaults as the field initialisers. setConfig,
 * getConfig and many accessors are synchronized on the instance, while others, such as those for
 * the sliding window and the rate limit, are not.
 */
package com.briverex.ump.messageplugin.smgp30client;

import com.ws.cedf.config.ConfigUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SMGP30ClientConfig {

	// SMG 地址
	String m_smg_address = "";
	// SMG 端口
	int m_smg_port = 7890;
	// 最大连接数
	int m_max_conn_num = 1;
	// 接入号
	String m_sp_service_code = "";
	// 商户号
	String m_sp_corp_id = "";
	// 鉴权认证密码
	String m_sp_password = "";
	// SMG 连接驻留时间
	int m_smg_stay_minutes = 0;
	// SMG 流量控制
	int m_smg_flux_limit = 0;
	// 服务类型
	String m_service_type = "";
	// 固定接入码长度
	int m_fixed_service_code_len = 0;
	// 允许接入码列表
	ArrayList<String> m_allowed_service_code_list = new ArrayList<String>();
	// DIY通道的用户端ID
	String m_diy_user_id = "";
	// 不检测Submit_Resp
	boolean m_dont_check_submit_resp;
	// Submit_Resp响应超时
	int m_submit_resp_timeout = 120;
	// 是否支持长短信
	boolean m_support_long_sms = false;
	// 是否支持 WAP_PUSH 
	boolean m_support_wap_push = false;
	// 是否支持签名短信
	boolean m_support_sign = false;
	// 最大短信长度
	int m_max_sms_len = 70;
	// 是否为测试模式接入
	boolean m_is_test_mode = false;
	// 数据是否带签名格式
	boolean m_sign_format = false;
	
	
	public synchronized boolean isSignFormat() {
		return m_sign_format;
	}

	public synchronized void setSignFormat(boolean m_sign_format) {
		this.m_sign_format = m_sign_format;
	}

	// 消息最大滑动窗尺寸
	int msg_sliding_window_size = 16;
	// 消息滑动窗超时时间
	int msg_sliding_window_timeout = 2 * 60;
	
	// 签名提交的用户列表
	String[] qjsignUserList = null;
	
	/**
	 * Configuration name: the file name with its last extension removed. It is set by
	 * readConfigFromFile or from the ConfigFileName map entry, and the map constructor uses it as
	 * the key for ConfigUtils.getConfig.
	 */
	private String config_file_name;
	
	/**
	 * Raw XML text kept by the file constructor; it is null when the file could not be read.
	 */
	String config_str;
	
	/**
	 * Resolves file_name against the working directory, because the canonical path of new File("")
	 * is the current directory, so "gw1.xml" becomes <cwd>/gw1.xml. Returns the whole file decoded
	 * as GB2312, or null if opening or reading fails.
	 */
	public String readConfigFromFile(String file_name) {
		String str_file_path = "";
		try {
			File directroy = new File(str_file_path);
			str_file_path = directroy.getCanonicalPath();
			str_file_path = str_file_path + File.separator + file_name;
			// 配置名取文件名去掉扩展名
			File tempFile = new File(str_file_path.trim());
			String fileName = tempFile.getName();
			// Strips the last extension, so "gw1.xml" gives "gw1". A name without a dot makes
			// lastIndexOf return -1, substring throws, and config_file_name stays unset while the
			// read below still runs.
			this.config_file_name = fileName.substring(0, fileName.lastIndexOf("."));
		} catch (Exception e) {
			// TODO：恩，这里的异常需要处理
		}

		try {
			FileInputStream fis = new FileInputStream(str_file_path);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			int len = 0;
			byte[] buf = new byte[1024];
			// Copies the file in 1024-byte chunks until read returns -1 at end of file.
			while ((len = fis.read(buf)) > 0)
				baos.write(buf, 0, len);
			// Decodes as GB2312, the same encoding that getConfig declares in its XML header.
			return new String(baos.toByteArray(), "GB2312");
		} catch (Exception e) {
			// TODO：恩，这里的异常需要处理
		}

		// Reached when the file cannot be opened or read, so the caller receives null.
		return null;
	}
	
	public String getConfigFileName() {
		return this.config_file_name;
	}
	
	public String getConfigStr() {
		return config_str;
	}

	public void setConfigStr(String config_str) {
		this.config_str = config_str;
	}

	
	// 限速发送配置
	Map<String,Object> limit_speed_config = null;
	// 限速发送的周期，默认1
	int limitSpeedCycle = 1;
	// 每个周期发送包数
	int limitSpeedMaxCount = -1;
	
	public SMGP30ClientConfig(){
	}
	
	/**
	 * If the read failed, config_str is null; setConfig's getBytes call then throws inside its
	 * try, and setConfig rethrows that as a RuntimeException.
	 */
	public SMGP30ClientConfig(String config_path){
		config_str = this.readConfigFromFile(config_path);
		this.setConfig(config_str);
	}
	
	/**
	 * Fails fast with a RuntimeException unless both ConfigFileName and LimitSpeed are present and
	 * non-empty, and unless the Gateway section they point to exists. Every value in that section
	 * is cast to String before it is parsed.
	 */
	public SMGP30ClientConfig(Map<String,Object> config){
		this.config_file_name = (String)config.get("ConfigFileName");
		if(this.config_file_name == null || this.config_file_name.isEmpty()){
			throw new RuntimeException("SMGP30GatewayAgentService config <ConfigFileName> is null");
		}
		
		// LimitSpeed is stored as given and not interpreted here; getLimitSpeedConfig exposes it.
		this.limit_speed_config = (Map<String,Object>)config.get("LimitSpeed");
		if(limit_speed_config == null || limit_speed_config.isEmpty()){
			throw new RuntimeException("SMGP30GatewayAgentService config <LimitSpeed> is null");
		}
		
		Map<String,Object> gateway_config = (Map<String,Object>)ConfigUtils.getConfig("Gateway",this.config_file_name);
		if(gateway_config == null || gateway_config.isEmpty()){
			throw new RuntimeException("SMGP30GatewayAgentService config " + this.config_file_name + " is null");
		}
		
		this.m_smg_address = (String)gateway_config.get("SMGAddress");
			
		// Each numeric setting follows this pattern: a missing key gives null,
		// Integer.parseInt(null) throws NumberFormatException, and the catch restores the default.
		// For example, with no LimitSpeedMaxCount key the value stays -1.
		try{
			this.limitSpeedCycle = Integer.parseInt((String)gateway_config.get("LimitSpeedCycle"));
		}catch (Exception e){
			this.limitSpeedCycle = 1;
		}
		try{
			this.limitSpeedMaxCount = Integer.parseInt((String)gateway_config.get("LimitSpeedMaxCount"));
		}catch (Exception e){
			this.limitSpeedMaxCount = -1;
		}
		try {
			this.m_smg_port = Integer.parseInt((String)gateway_config.get("SMGPort"));
		} catch (Exception e) {
			this.m_smg_port = 7890;
		}
		try {
			this.m_max_conn_num = Integer.parseInt((String)gateway_config.get("MaxConnNum"));
		} catch (Exception e) {
			this.m_max_conn_num = 1;
		}
		// Clamps zero or negative connection counts to 1, so "0" or "-3" both give a single
		// connection.
		if (this.m_max_conn_num <= 0)
			this.m_max_conn_num = 1;
		
		// String settings are copied without defaults, so an absent key leaves the field null
		// instead of the initial "". getConfig writes such nulls as empty elements.
		this.m_sp_service_code = (String)gateway_config.get("ServiceCode");
		
		this.m_sp_corp_id = (String)gateway_config.get("CorpID");
		
		this.m_sp_password = (String)gateway_config.get("Password");
		
		try {
			this.m_smg_stay_minutes = Integer.parseInt((String)gateway_config.get("SMGStayMinutes"));
		} catch (Exception e) {
			this.m_smg_stay_minutes = 0;
		}
		
		this.m_service_type = (String)gateway_config.get("ServiceType");
		this.m_diy_user_id = (String)gateway_config.get("DIYUserID");
				
		try {
			this.m_fixed_service_code_len = Integer.parseInt((String)gateway_config.get("FixedServiceCodeLen"));
		} catch (Exception e) {
			this.m_fixed_service_code_len = 0;
		}
		
		// Splits on semicolons and keeps only non-blank entries, untrimmed: "A; ;B" gives [A, B],
		// while "A; B" keeps " B" with its space. Entries are appended to the existing list.
		String allowed_service_code = (String)gateway_config.get("AllowedServiceCode");
		if (allowed_service_code != null) {
			String[] service_code_list = allowed_service_code.split(";");
			if (service_code_list != null) {
				for (int j = 0; j < service_code_list.length; j++) {
					if (service_code_list[j] != null
							&& service_code_list[j].trim().length() > 0)
						this.m_allowed_service_code_list.add(service_code_list[j]);
				}
			}
		}
				
		// Boolean.parseBoolean returns false for null, so an absent key disables the flag; only a
		// case-insensitive "true" enables it.
		try {
			this.m_dont_check_submit_resp = Boolean.parseBoolean((String)gateway_config.get("DontCheckSubmitResp"));
		} catch (Exception e) {
		}
		
		try {
			this.m_submit_resp_timeout = Integer.parseInt((String)gateway_config.get("SubmitRespTimeout"));
		} catch (Exception e) {
			this.m_submit_resp_timeout = 120;
		}
		
		try {
			this.m_support_long_sms = Boolean.parseBoolean((String)gateway_config.get("SupportLongSms"));
		} catch (Exception e) {
		}
		try {
			this.m_support_wap_push = Boolean.parseBoolean((String)gateway_config.get("SupportWapPush"));
		} catch (Exception e) {
		}
		try {
			this.m_support_sign = Boolean.parseBoolean((String)gateway_config.get("SupportSign"));
		} catch (Exception e) {
		}
		try {
			this.m_max_sms_len = Integer.parseInt((String)gateway_config.get("MaxSmsLen"));
		} catch (Exception e) {
			this.m_max_sms_len = 70;
		}
		// TestMode is enabled by a case-insensitive "YES" rather than "true"; any other value, or
		// an absent key, gives false.
		try {
			this.m_is_test_mode = "YES".equalsIgnoreCase((String)gateway_config.get("TestMode"));
		} catch (Exception e) {
			this.m_is_test_mode = false;
		}
		try {
			this.m_sign_format = Boolean.parseBoolean((String)gateway_config.get("SignFormat"));
		} catch (Exception e) {
			this.m_sign_format = false;
		}
		try {
			this.msg_sliding_window_size = Integer.parseInt(((String)gateway_config.get("SlidingWindowSize")));
		} catch (Exception e) {
			this.msg_sliding_window_size = 16;
		}
		
		try {
			this.msg_sliding_window_timeout = Integer.parseInt( (String)gateway_config.get("SlidingWindowTimeOut"));
		} catch (Exception e) {
			this.msg_sliding_window_timeout = 2 * 60;
		}	
		
		// The pipe is escaped because split takes a regular expression: "u1|u2" gives [u1, u2]. An
		// absent key leaves the array null.
		try {
			String signUserListTemp = (String)gateway_config.get("QJSignUserList");
			if(signUserListTemp != null) {
				String[] qjsign_user_list  =  signUserListTemp.split("\\|");
				this.qjsignUserList = qjsign_user_list;
			}
		} catch (Exception e) {
			this.qjsignUserList = null;
		}
		
	}
	
	
	

	public synchronized void setSMGAddress(String address) {
		this.m_smg_address = address;
	}

	public synchronized String getSMGAddress() {
		return this.m_smg_address;
	}

	public synchronized void setSMGPort(int port) {
		this.m_smg_port = port;
	}

	public synchronized int getSMGPort() {
		return this.m_smg_port;
	}

	public synchronized void setMaxConnNum(int max_conn_num) {
		this.m_max_conn_num = max_conn_num;
	}

	public synchronized int getMaxConnNum() {
		return this.m_max_conn_num;
	}

	public synchronized String getSPServiceCode() {
		return this.m_sp_service_code;
	}

	public synchronized void setSPServiceCode(String sp_service_code) {
		this.m_sp_service_code = sp_service_code;
	}

	public synchronized String getSPCorpID() {
		return this.m_sp_corp_id;
	}

	public synchronized void setSPCorpID(String sp_corp_id) {
		this.m_sp_corp_id = sp_corp_id;
	}

	public synchronized String getSPPassword() {
		return this.m_sp_password;
	}

	public synchronized void setSPPassword(String sp_password) {
		this.m_sp_password = sp_password;
	}

	public synchronized void setSMGStayMinutes(int smg_stay_minutes) {
		this.m_smg_stay_minutes = smg_stay_minutes;
	}

	public synchronized int getSMGStayMinutes() {
		return this.m_smg_stay_minutes;
	}

	public synchronized void setSMGFluxLimit(int flux_limit) {
		this.m_smg_flux_limit = flux_limit;
	}

	public synchronized int getSMGFluxLimit() {
		return this.m_smg_flux_limit;
	}

	public synchronized void setServiceType(String service_type) {
		this.m_service_type = service_type;
	}

	public synchronized String getServiceType() {
		return this.m_service_type;
	}

	public synchronized void setFixedServiceCodeLen(int fixed_service_code_len) {
		this.m_fixed_service_code_len = fixed_service_code_len;
	}

	public synchronized int getFixedServiceCodeLen() {
		return this.m_fixed_service_code_len;
	}

	/**
	 * Returns the live list rather than a copy, so a caller's changes affect this object and what
	 * getConfig writes.
	 */
	public synchronized ArrayList<String> getAllowedServiceCodeList() {
		return this.m_allowed_service_code_list;
	}

	public synchronized void setDIYUserID(String diy_user_id) {
		this.m_diy_user_id = diy_user_id;
	}

	public synchronized String getDIYUserID() {
		return this.m_diy_user_id;
	}

	public synchronized void setDontCheckSubmitResp(boolean dont_check_submit_resp) {
		this.m_dont_check_submit_resp = dont_check_submit_resp;
	}

	public synchronized boolean getDontCheckSubmitResp() {
		return this.m_dont_check_submit_resp;
	}

	public synchronized void setSubmitRespTimeout(int submit_resp_timeout) {
		this.m_submit_resp_timeout = submit_resp_timeout;
	}

	public synchronized int getSubmitRespTimeout() {
		return this.m_submit_resp_timeout;
	}

	public synchronized boolean isSupportSign() {
		return this.m_support_sign;
	}

	public synchronized void setSupportSign(boolean support_sign) {
		this.m_support_sign = support_sign;
	}

	public synchronized int getMaxSmsLen() {
		return this.m_max_sms_len;
	}

	public synchronized void setMaxSmsLen(int len) {
		this.m_max_sms_len = len;
	}

	public synchronized boolean isTestMode() {
		return this.m_is_test_mode;
	}

	public synchronized void setTestMode(boolean is_test_mode) {
		this.m_is_test_mode = is_test_mode;
	}

	public int getMsg_sliding_window_size() {
		return msg_sliding_window_size;
	}

	public void setMsg_sliding_window_size(int msg_sliding_window_size) {
		this.msg_sliding_window_size = msg_sliding_window_size;
	}

	public int getMsg_sliding_window_timeout() {
		return msg_sliding_window_timeout;
	}

	public void setMsg_sliding_window_timeout(int msg_sliding_window_timeout) {
		this.msg_sliding_window_timeout = msg_sliding_window_timeout;
	}

	public String[] getQjsignUserList() {
		return qjsignUserList;
	}

	public void setQjsignUserList(String[] qjsignUserList) {
		this.qjsignUserList = qjsignUserList;
	}

	public boolean isSupportLongSms() {
		return m_support_long_sms;
	}

	public void setSupportLongSms(boolean m_support_long_sms) {
		this.m_support_long_sms = m_support_long_sms;
	}

	public boolean isSupportWapPush() {
		return m_support_wap_push;
	}

	public void setSupportWapPush(boolean m_support_wap_push) {
		this.m_support_wap_push = m_support_wap_push;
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

	// 通过节点名称返回节点字符串
	private synchronized String getNodeValue(Element element, String tag)
	{
		// Returns the text of the first child of the first descendant element with this tag. A
		// null element, a missing tag (item(0) is null) or an empty element (no first child) all
		// yield "", so callers never get null from here.
		if (element == null) return "";
		try {
			return element.getElementsByTagName(tag).item(0).getFirstChild()
					.getNodeValue();
		} catch (Exception e) {
			return "";
		}
	}

	// 通过配置文件设置参数
	public synchronized void setConfig(String config_xml) {
		// Parsing appends codes to this list, so it is cleared first to keep codes from an earlier
		// call from piling up. Scalar fields are simply overwritten, and they keep their old
		// values if the document has no Config element.
		this.m_allowed_service_code_list.clear();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// 不解析外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);

			DocumentBuilder builder = factory.newDocumentBuilder();

			// The string is turned into bytes with the platform default charset before parsing.
			Document document = builder
					.parse(new ByteArrayInputStream(config_xml.getBytes()));

			// Every Config element anywhere in the document is applied in order. With several
			// elements the last one wins for scalar fields, while the allowed service codes from
			// all of them accumulate.
			NodeList nodelist = document.getElementsByTagName("Config");
			for (int i = 0; i < nodelist.getLength(); i++) {
				try {
					Element element = (Element) nodelist.item(i);

					// Unlike the map constructor, absent string settings become "" here, because
					// getNodeValue never returns null.
					this.m_smg_address = getNodeValue(element, "SMGAddress");

					try {
						this.m_smg_port = Integer.parseInt(getNodeValue(
								element, "SMGPort"));
					} catch (Exception e) {
						this.m_smg_port = 7890;
					}
					
					try {
						this.m_max_conn_num = Integer.parseInt(getNodeValue(
								element, "MaxConnNum"));
					} catch (Exception e) {
						this.m_max_conn_num = 1;
					}
					
					// Same clamp as in the map constructor: a count of zero or less becomes 1.
					if (this.m_max_conn_num <= 0)
						this.m_max_conn_num = 1;

					this.m_sp_service_code = getNodeValue(element,
							"ServiceCode");

					this.m_sp_corp_id = getNodeValue(element, "CorpID");

					this.m_sp_password = getNodeValue(element, "Password");

					try {
						this.m_smg_stay_minutes = Integer
								.parseInt(getNodeValue(element,
										"SMGStayMinutes"));
					} catch (Exception e) {
						this.m_smg_stay_minutes = 0;
					}

					this.m_service_type = getNodeValue(element, "ServiceType");
					this.m_diy_user_id = getNodeValue(element, "DIYUserID");
							
					try {
						this.m_fixed_service_code_len = Integer
								.parseInt(getNodeValue(element,
										"FixedServiceCodeLen"));
					} catch (Exception e) {
						this.m_fixed_service_code_len = 0;
					}

					String allowed_service_code = getNodeValue(element,
							"AllowedServiceCode");
					// An absent tag arrives as "", which splits into one blank entry that the loop
					// drops, so the list stays empty.
					if (allowed_service_code != null) {
						String[] service_code_list = allowed_service_code
								.split(";");
						if (service_code_list != null) {
							for (int j = 0; j < service_code_list.length; j++) {
								if (service_code_list[j] != null
										&& service_code_list[j].trim()
												.length() > 0)
									this.m_allowed_service_code_list
											.add(service_code_list[j]);
							}
						}
					}
					
					// Only a case-insensitive "true" sets the flag; an absent tag gives "" and
					// therefore false.
					this.m_dont_check_submit_resp = Boolean
							.parseBoolean(getNodeValue(element,
									"DontCheckSubmitResp").toString());

					try {
						this.m_submit_resp_timeout = Integer
								.parseInt(getNodeValue(element,
										"SubmitRespTimeout"));
					} catch (Exception e) {
						this.m_submit_resp_timeout = 120;
					}
					
					// parseBoolean does not throw, so each of these three flags is set on its own
					// even though they share one try.
					try {
						this.m_support_long_sms = Boolean
								.parseBoolean(getNodeValue(element,
										"SupportLongSms").toString());
						this.m_support_wap_push = Boolean
								.parseBoolean(getNodeValue(element,
										"SupportWapPush").toString());
						this.m_support_sign = Boolean
								.parseBoolean(getNodeValue(element,
										"SupportSign").toString());
					} catch (Exception e) {
					}

					try {
						this.m_max_sms_len = Integer.parseInt(getNodeValue(
								element, "MaxSmsLen"));
					} catch (Exception e) {
						this.m_max_sms_len = 70;
					}

					try {
						this.m_is_test_mode = "YES".equalsIgnoreCase(getNodeValue(element,"TestMode"));
					} catch (Exception e) {
						this.m_is_test_mode = false;
					}

					try {
						// Trimmed before parsing, so " true " counts as true here, unlike the
						// other boolean tags.
						this.m_sign_format = Boolean.parseBoolean(getNodeValue(element,"SignFormat").toString().trim());
					} catch (Exception e) {
						this.m_sign_format = false;
					}

					
					try {
						this.msg_sliding_window_size = Integer.parseInt( getNodeValue(element,"SlidingWindowSize"));
					} catch (Exception e) {
						this.msg_sliding_window_size = 16;
					}
					
					try {
						this.msg_sliding_window_timeout = Integer.parseInt( getNodeValue(element,"SlidingWindowTimeOut"));
					} catch (Exception e) {
						this.msg_sliding_window_timeout = 2 * 60;
					}
					
					
					// An absent or empty tag yields "", which splits into a single empty string,
					// so qjsignUserList becomes [""] rather than null.
					try {
						String signUserListTemp = getNodeValue(element,"QJSignUserList");
						if(signUserListTemp != null) {
							String[] qjsign_user_list  =  signUserListTemp.split("\\|");
							this.qjsignUserList = qjsign_user_list;
						}
					} catch (Exception e) {
						this.qjsignUserList = null;
					}
											
				} catch (Exception e) {
					// Any failure while applying an element stops the loop; fields already
					// assigned from earlier tags or elements stay set.
					throw new RuntimeException(e);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds XML with the tag names that setConfig reads, so the output can be parsed back.
	 * SlidingWindowSize, SlidingWindowTimeOut, QJSignUserList and the rate-limit values are not
	 * written, so a round trip through setConfig resets them to 16, 120 and [""], and leaves the
	 * rate-limit values as they were.
	 */
	public synchronized String getConfig() {
		String config = "<?xml version=\"1.0\" encoding=\"GB2312\"?>\n";
		config += "<Config>\n";
		config += "<SMGAddress>"
				+ (this.m_smg_address == null ? "" : this.m_smg_address)
				+ "</SMGAddress>\n";
		config += "<SMGPort>" + this.m_smg_port + "</SMGPort>\n";
		config += "<MaxConnNum>" + this.m_max_conn_num + "</MaxConnNum>\n";
		config += "<ServiceCode>"
				+ (this.m_sp_service_code == null ? "" : this.m_sp_service_code)
				+ "</ServiceCode>\n";
		config += "<CorpID>"
				+ (this.m_sp_corp_id == null ? "" : this.m_sp_corp_id)
				+ "</CorpID>\n";
		config += "<Password>"
				+ (this.m_sp_password == null ? "" : this.m_sp_password)
				+ "</Password>\n";
		config += "<SMGStayMinutes>" + this.m_smg_stay_minutes + "</SMGStayMinutes>\n";
		config += "<ServiceType>"
				+ (this.m_service_type == null ? "" : this.m_service_type)
				+ "</ServiceType>\n";
		config += "<DIYUserID>"
				+ (this.m_diy_user_id == null ? "" : this.m_diy_user_id)
				+ "</DIYUserID>\n";
		config += "<FixedServiceCodeLen>" + m_fixed_service_code_len
				+ "</FixedServiceCodeLen>\n";
		// Joins the codes with semicolons, the separator setConfig splits on, so [A, B] becomes
		// "A;B". An empty list gives an empty element, which parses back to an empty list.
		String allowed_service_code = "";
		for (int i = 0; i < this.m_allowed_service_code_list.size(); i++) {
			if (i == 0)
				allowed_service_code = this.m_allowed_service_code_list
						.get(i);
			else
				allowed_service_code += (";" + this.m_allowed_service_code_list
						.get(i));
		}
		config += ("<AllowedServiceCode>" + allowed_service_code + "</AllowedServiceCode>\n");
		config += "<DontCheckSubmitResp>" + m_dont_check_submit_resp
				+ "</DontCheckSubmitResp>\n";
		config += "<SubmitRespTimeout>" + m_submit_resp_timeout
				+ "</SubmitRespTimeout>\n";
		config += "<SupportLongSms>" + m_support_long_sms
				+ "</SupportLongSms>\n";
		config += "<SupportWapPush>" + m_support_wap_push
				+ "</SupportWapPush>\n";
		config += "<SupportSign>" + m_support_sign
				+ "</SupportSign>\n";
		config += "<MaxSmsLen>" + m_max_sms_len
				+ "</MaxSmsLen>\n";
		// Written as YES or NO because setConfig tests for "YES", not "true".
		config += "<TestMode>" + (m_is_test_mode ? "YES" : "NO")
				+ "</TestMode>\n";
		config += "<SignFormat>" + m_sign_format
				+ "</SignFormat>\n";
		config += "</Config>";
		return config;
	}

}
