/*
 * Holds the CMPP server plugin's settings, filled from two sources. The constructor reads a plugin
 * Map plus sections loaded through ConfigUtils: "Access" for listener and gateway values and
 * "Storage" for long-message storage connection data. It throws RuntimeException when a required
 * item is missing. setConfig re-reads a subset of values from an XML string, and getConfig writes
 * a subset back as XML. CMPPServerPlugin compares two instances filled this way to decide whether
 * a configuration change matters. Numeric values that fail to parse fall back to fixed defaults
 * instead of failing.
 */
package com.briverex.ump.messageplugin.cmpp20server;

import com.ws.cedf.config.ConfigUtils;
import com.ws.log.LogUtils;

import java.io.ByteArrayInputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

//-----------------------------------------------------------------------------
public class CMPPServerConfig {
	
	//-------------------------------------------------------------------------
	int						m_gateway_code 				= 0;	// 网关代码
	/**
	 * 8088 is also reapplied whenever ListenPort is missing or not numeric.
	 */
	int						m_listen_port 				= 8088;	// 服务端口
	/**
	 * Null when the Access section lacks ServiceCode, but "" when setConfig finds no ServiceCode
	 * node.
	 */
	String 					m_service_code 				= ""; 	// 业务类型,即cmpp submit中的ServiceId字段
	
	//长短信标识
	int						long_short_message_mode 	= 0;
	/**
	 * Reset to 1 whenever MaxConnCount is missing or not numeric.
	 */
	int 					m_max_conn_count 			= 1; 	// 最大连接数


	/**
	 * Name handed to ConfigUtils to load the Access section; the constructor throws if it is null
	 * or empty.
	 */
	private String config_file_name;
	
	
	// ---------- LSMStorage 配置参数 --------------	
	private String	ip;
	/**
	 * Not validated, unlike Ip, so it may be null.
	 */
	private String	pwd;
	/**
	 * Taken from the plugin map's LSMBaseKey entry, not from the storage section, and required to
	 * be non-empty.
	 */
	private String	baseKey;
	/**
	 * Parsed from the storage section's Port string; the constructor requires a value above 0.
	 */
	private Integer	port;
	
	//解析后的长短信存储配置
	private Map<String, Object> lsm_storage_config;
	/**
	 * Name of the ConfigUtils "Storage" section that supplies Ip, Password and Port.
	 */
	String				lsmStorageName 			= null;
	
	/**
	 * Required to be non-empty; CMPPServer passes it to RedisSpeedLimit.init.
	 */
	Map<String, Object>	limit_speed_config 		= null;
	
	static final String	PARAM_EXPIRED_HANDLER 	= "ExpiredHandler";
	static final String	PARAM_INTERVAL 			= "Interval";
	
	/**
	 * The constructor replaces this with the map's ExpiredHandler value, which is null when the
	 * key is absent, so "Default" survives only with the no-argument constructor.
	 */
	String				m_expired_handler 		= "Default";
	/**
	 * Stays 600 when Interval is missing or not numeric; the parsed Integer is widened to long.
	 */
	long				m_default_interval 		= 600;
	
	
	
	
	
	//-------------------------------------------------------------------------
	/**
	 *  构造函数
	 */
	public CMPPServerConfig(){
	
	}
	
	
	//-------------------------------------------------------------------------
	/**
	 *  构造函数
	 *@param   config  配置参数 Map
	 */
	public CMPPServerConfig(Map<String, Object> config) {
		
		// CMPSServer 配置文件名称
		this.setConfigFileName(  (String)config.get("ConfigFileName") );
		
		// 初始化 cmpp Access 配置参数
		if(this.getConfigFileName() == null || this.getConfigFileName().isEmpty()){
			// Checked first because the Access lookup below needs this name.
			throw new RuntimeException( "CMPP20ServerService config <ConfigFileName> is null");
		}
		
		// Values from this section are applied only at the end, after the storage, base key and
		// speed-limit checks have passed.
		Map<String, Object> access_config = (Map<String, Object>)ConfigUtils.getConfig( "Access", this.getConfigFileName() );
		if(access_config == null || (access_config.isEmpty()== true) ){
			throw new RuntimeException( "CMPP20ServerService config " + this.getConfigFileName() + " is null");
		}

		// 初始化长短信存储配置参数
		this.setLsmStorageName( (String)config.get("LSMStorage") );
		// The storage section is looked up by the name in the plugin map's LSMStorage entry; an
		// absent or empty result aborts construction.
		this.setLsmStorageConfig( (Map<String, Object>)ConfigUtils.getConfig( "Storage", this.getLsmStorageName() ) );
		
		if(lsm_storage_config == null || (lsm_storage_config.isEmpty() == true)){
			throw new RuntimeException( "CMPP20ServerService config <LSMStorage> is null");
		}
		
		this.setIp((String)this.getLsmStorageConfig().get("Ip"));
		if(ip == null || (ip.isEmpty()== true)){
			throw new RuntimeException( "CMPP20ServerService <LSMStorage> <Ip> config is null");
		}

		this.setPwd((String)this.getLsmStorageConfig().get( "Password" ));


		try{
			// A missing Port makes Integer.valueOf(null) throw NumberFormatException, reported as
			// "is null"; a parsed value of 0 or less throws the RuntimeException below, which that
			// catch does not intercept. For example, "6379" passes and "-1" fails with "config is
			// error".
			this.setPort(Integer.valueOf((String)this.getLsmStorageConfig().get( "Port" )));
			if(port <= 0){
				throw new RuntimeException( "CMPP20ServerService <LSMStorage> <Port> " + port + " config is error"); 
			}
			
		} catch (NumberFormatException e) {
			throw new RuntimeException( "CMPP20ServerService <LSMStorage> <Port> config is null");
		}
		
		this.setBaseKey( (String)config.get("LSMBaseKey") );	
		if(baseKey  == null || (baseKey.isEmpty() == true)){
			throw new RuntimeException( "CMPP20ServerService <LSMBaseKey> config is null");
		}


		// 初始化默认 过期处理配置参数
		try{
			// For example, "300" gives 300, while "5m" or a missing key keeps 600 and logs a
			// warning.
			m_default_interval = Integer.valueOf((String)config.get(PARAM_INTERVAL));
		}catch(Exception e){
			LogUtils.warnFormat("CMPP20ServerService <" + PARAM_INTERVAL + "> is used dafault value {}", m_default_interval );
		}
		
		this.m_expired_handler = (String)config.get(PARAM_EXPIRED_HANDLER);
		
		// 初始化 限速 配置参数
		this.setLimitSpeedConfig( (Map<String, Object>)config.get("SpeedLimit") );
		
		if(this.getLimitSpeedConfig() == null || this.getLimitSpeedConfig().isEmpty()){
			throw new RuntimeException( "CMPP20ServerService config <SpeedLimit> is null");
		}

		//设置值--补充
		try{
			// Access values are read as Strings; a missing key makes parseInt(null) throw, and the
			// catch applies the default.
			m_gateway_code = Integer.parseInt((String)access_config.get("GateWayCode"));
		}catch(Exception e){
			m_gateway_code = 0;
		}
		
		
		try{
			m_listen_port = Integer.parseInt((String)access_config.get("ListenPort"));
		}catch(Exception e){
			m_listen_port = 8088;
		}
		
		try{
			m_max_conn_count = Integer.parseInt((String)access_config.get("MaxConnCount"));
		}catch(Exception e){
			m_max_conn_count = 1;
		}
		
		// Not validated, so this may be null.
		m_service_code = (String)access_config.get("ServiceCode");
		
		//长短信标识获取
		try{
			long_short_message_mode = Integer.parseInt((String)access_config.get("LongShortMessageMode"));
		}catch(Exception e){
			long_short_message_mode = 0;
		}
		
	}
	

	//-------------------------------------------------------------------------



	//-------------------------------------------------------------------------
	public String getExpiredHandler() {
		return m_expired_handler;
	}

	public void setExpiredHandler(String expired_handler) {
		this.m_expired_handler = expired_handler;
	}
	
	//-------------------------------------------------------------------------
	public long getDefaultInterval() {
		return m_default_interval;
	}
	
	public void setDefaultInterval(long defaultInterval) {
		this.m_default_interval = defaultInterval;
	}
	//-------------------------------------------------------------------------
	public Map<String, Object>  getLimitSpeedConfig() {
		return limit_speed_config;
	}

	public void setLimitSpeedConfig(Map<String, Object>  limit_speed_config) {
		this.limit_speed_config = limit_speed_config;
	}

	//-------------------------------------------------------------------------
	/**
	 * 获得配置文件名
	 *@return  配置文件名
	 */
	public String getConfigFileName() {
		return config_file_name;
	}

	
	public void setConfigFileName(String config_file_name) {
		this.config_file_name = config_file_name;
	}

	
	//-------------------------------------------------------------------------
	/**
	 * 设置网关代码
	 *@param  gateway_code  网关代码
	 */
	public void setGateWayCode(int gateway_code) {
		m_gateway_code = gateway_code;
	}
	
	
	//-------------------------------------------------------------------------
	/**
	 * 获得网关代码
	 *@return  网关代码
	 */
	public int getGateWayCode() {
		return m_gateway_code;
	}
	
	//-------------------------------------------------------------------------
	/**
	 * 设置服务端口
	 *@param  port  服务端口
	 */
	public void setListenPort(int port) {
		m_listen_port = port;
	}
	
	//-------------------------------------------------------------------------
	/**
	 * 获得服务端口
	 *@return  服务端口
	 */
	public int getListenPort() {
		return m_listen_port;
	}
	
	//-------------------------------------------------------------------------
	/**
	 * 设置业务类型
	 *@param  service_code  业务类型
	 */
	public void setServiceCode(String service_code) {
		m_service_code = service_code;
	}
	
	//-------------------------------------------------------------------------
	/**
	 * 获得业务类型
	 *@return  业务类型
	 */
	public String getServiceCode() {
		return m_service_code;
	}
	
	//-------------------------------------------------------------------------
	/**
	 * 设置最大连接数
	 *@param  count  最大连接数
	 */
	public void setMaxConnCount(int count) {
		m_max_conn_count = count;
	}
	
	//-------------------------------------------------------------------------
	/**
	 * 获得最大连接数
	 *@return  最大连接数
	 */
	public int getMaxConnCount() {
		return m_max_conn_count;
	}
	
	public int getLong_short_message_mode() {
		return long_short_message_mode;
	}

	public void setLong_short_message_mode(int long_short_message_mode) {
		this.long_short_message_mode = long_short_message_mode;
	}
	
	public String getLsmStorageName() {
		return lsmStorageName;
	}


	public void setLsmStorageName(String lsmStorageName) {
		this.lsmStorageName = lsmStorageName;
	}



	public String getIp() {
		return ip;
	}


	public void setIp(String ip) {
		this.ip = ip;
	}


	public String getPwd() {
		return pwd;
	}


	public void setPwd(String pwd) {
		this.pwd = pwd;
	}


	public String getBaseKey() {
		return baseKey;
	}


	public void setBaseKey(String baseKey) {
		this.baseKey = baseKey;
	}


	public Integer getPort() {
		return port;
	}


	public void setPort(Integer port) {
		this.port = port;
	}


	public Map<String, Object> getLsmStorageConfig() {
		return lsm_storage_config;
	}


	public void setLsmStorageConfig(Map<String, Object> lsm_storage_config) {
		this.lsm_storage_config = lsm_storage_config;
	}


	//-------------------------------------------------------------------------
	/**
	 * 获得节点值
	 */
	private String getNodeValue(Element element, String node_name) {
		// A null element yields "", which makes the callers' parseInt fail and use their defaults.
		if (element == null) {
			return "";
		}

		try {
			// Returns the text of the first matching descendant; a missing tag (item(0) is null)
			// or an empty tag (no first child) throws inside and comes back as "".
			return element.getElementsByTagName(node_name).item(0)
					.getFirstChild().getNodeValue();
		} catch (Exception e) {
			return "";
		}
	}
	
	//-------------------------------------------------------------------------
	/**
	 * 设置配置信息
	 */
	public void setConfig(String config) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 禁止DOCTYPE声明，防止外部实体注入
			try {
				// The feature name is parser-specific; a parser that rejects it throws, and the
				// empty catch lets parsing go on without it.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception e) {
			}
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// 构造Document对象
			Document document = builder.parse(new ByteArrayInputStream(config.getBytes()));
			// Every Config element in the document, the root included, is applied in turn, so with
			// several the last one's values win.
			NodeList nodelist = document.getElementsByTagName("Config"); // 取得所有配置节点
			// A document that fails to parse leaves all fields unchanged through the outer catch;
			// a parsed one that lacks a tag resets that field to its default. For example, a
			// Config holding only ListenPort 9000 also sets gateway code 0, MaxConnCount 1,
			// ServiceCode "" and LongShortMessageMode 0.
			for (int i = 0; i < nodelist.getLength(); i++) {
				try {
					Element element = (Element) nodelist.item(i);
					
					try{
						m_gateway_code = Integer.parseInt(getNodeValue(element, "GateWayCode"));
					}catch(Exception e){
						m_gateway_code = 0;
					}
					
					try{
						m_listen_port = Integer.parseInt(getNodeValue(element, "ListenPort"));
					}catch(Exception e){
						m_listen_port = 8088;
					}
					
					try{
						m_max_conn_count = Integer.parseInt(getNodeValue(element, "MaxConnCount"));
					}catch(Exception e){
						m_max_conn_count = 1;
					}
					// An absent ServiceCode yields "" here, where the constructor would leave
					// null.
					m_service_code = getNodeValue(element, "ServiceCode");
					
					//长短信标识获取
					try{
						long_short_message_mode = Integer.parseInt(getNodeValue(element, "LongShortMessageMode"));
					}catch(Exception e){
						long_short_message_mode = 0;
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
	}
	
	//-------------------------------------------------------------------------
	/**
	 * 获得配置信息
	 */
	public String getConfig() {
		// Only gateway code, listen port and service code are written, without escaping, so
		// feeding this back to setConfig resets MaxConnCount to 1 and LongShortMessageMode to 0; a
		// null service code is written as the text "null".
		String config = "";
		config += "<?xml version=\"1.0\" encoding=\"GB2312\"?>\n";
		config += "<Config>\n";
		config += "<GateWayCode>" + m_gateway_code + "</GateWayCode>\n";
		config += "<ListenPort>" + m_listen_port + "</ListenPort>\n";
		config += "<ServiceCode>" + m_service_code + "</ServiceCode>\n";	
		config += "</Config>";
		
		return config;
	}

	//-------------------------------------------------------------------------
}

//-----------------------------------------------------------------------------
// end of file
