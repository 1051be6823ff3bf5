/*
 * Wraps the CMPP server in plugin lifecycle calls. The constructor parses configuration,
 * regHandler supplies the communication handler, init creates and initializes the Redis-backed
 * storage, and start launches the listener thread and then the storage. These must run in that
 * order, because init and start pass on whatever m_handler and m_storage hold at that moment.
 * Message and report calls are forwarded to the running CMPPServer. onConfigModify reports whether
 * a new XML config changes the port, gateway code or service code.
 */
package com.briverex.ump.messageplugin.cmpp20server;

import com.briverex.csmp.service.IComunicationService;
import com.briverex.ump.messageplugin.cmpp20server.storage.IStorage;
import com.briverex.ump.messageplugin.cmpp20server.storage.RedisStorage;

import java.util.Hashtable;
import java.util.Map;

//-----------------------------------------------------------------------------
public class CMPPServerPlugin {

	//-------------------------------------------------------------------------
	CMPPServerConfig					m_config 			= new CMPPServerConfig();  
	/**
	 * Created in start; the receive methods dereference it, so they need start to have run.
	 */
	CMPPServer								m_cmpp_server;
	
	private IComunicationService						m_handler 			= null;
	
	IStorage<Map<String,Object>>			m_storage 			= null;  

	//-------------------------------------------------------------------------
	public CMPPServerPlugin(Map<String, Object> config){
		
		if(config == null || config.isEmpty() ){
			throw new RuntimeException("CMPP20Server config is empty!");
		}
		
		// Replaces the default instance; CMPPServerConfig throws if a required item is missing.
		m_config = new CMPPServerConfig(config);
	}
	
	//-------------------------------------------------------------------------
	public boolean init() {
		// The storage receives m_handler at this point, so regHandler has to be called before
		// init.
		m_storage = new RedisStorage(m_config, m_handler);
		
		m_storage.init();
		
		return true;
	}
	
	//-----------------------------------------------------------------------------
	public void regHandler(IComunicationService handler) {
		m_handler = handler;
	}

	//-----------------------------------------------------------------------------
	public boolean start() {
		// Each call to start builds a new server object from the current config and storage.
		m_cmpp_server = new CMPPServer(m_handler, m_config, m_storage);
		m_cmpp_server.start();
		
		m_storage.start();
	
		return true;
	}

	//-------------------------------------------------------------------------
	/**
	 *  停止插件
	 *@return true: 成功 false: 失败
	 */
	public boolean stop() {
		// 先停止storage
		m_storage.stop();

		// 终止CMPP服务监听线程
		m_cmpp_server.exit(5000);

		// 关闭所有客户端链接
		m_cmpp_server.closeAllClients();

		// The order is storage first, then the listener via exit(5000), then every registered
		// connection; true is returned whatever happened in these steps.
		return true;
	}

	//-------------------------------------------------------------------------
	public boolean isAvailable(Map<String, Object> message) {
		/* 当前插件可用型为true */
		return true;
	}

	//-------------------------------------------------------------------------
	/**
	 * 命令执行
	 *@param   command  命令内容
	 */
	public void onCommand(String source_plugin_name, String command) {

	}

	//-------------------------------------------------------------------------
	/**
	 * 接收消息
	 *@param   message  短信内容
	 */
	public void receiveMessage(Map<String, Object> message) {
		m_cmpp_server.receiveMessage(message);
	}

	//-------------------------------------------------------------------------
	/**
	 * 接收消息应答
	 *@param   message_reply  消息应答
	 */
	public void receiveMessageReply(Map<String, Object> message_reply) {
		// CMPPServer.receiveMessageReply has an empty body, so this call has no effect.
		m_cmpp_server.receiveMessageReply(message_reply);
	}

	//-------------------------------------------------------------------------
	/**
	 * 接收状态报告
	 *@param   message_report  状态报告
	 */
	public void receiveMessageReport(Map<String, Object> message_report) {
		m_cmpp_server.receiveMessageReport(message_report);
	}

	//-------------------------------------------------------------------------
	/**
	 * 接收状态报告应答
	 *@param   message_report_reply  状态报告应答
	 */
	public void receiveMessageReportReply(Map<String, Object> message_report_reply) {
		// CMPPServer.receiveMessageReportReply has an empty body, so this call has no effect.
		m_cmpp_server.receiveMessageReportReply(message_report_reply);
	}

	//-------------------------------------------------------------------------
	public void setConfig(String config, Hashtable<String, String> sub_config_list) {
		// sub_config_list is ignored; only the XML string is applied.
		m_config.setConfig(config);
	}

	//-------------------------------------------------------------------------
	public void setConfig(String config) {
		m_config.setConfig(config);
	}
	
	//-------------------------------------------------------------------------
	public boolean onConfigModify(String config, Hashtable<String, String> sub_config_list) {
		return onConfigModify(config);
	}
	
	//-------------------------------------------------------------------------
	/**
	 * 参数检测
	 */
	public boolean onConfigModify(String config) {
		if (config == null) {
			return false;
		}

		// A fresh instance is filled only for comparison, so its fields not set by setConfig keep
		// their defaults.
		CMPPServerConfig config2 = new CMPPServerConfig();
		config2.setConfig(config);

		// Example: current port 8088 and new XML with ListenPort 9000 returns true and updates
		// m_config; equal port, gateway code and service code returns false and leaves m_config
		// unchanged. If the current service code is null, a change of service code alone is not
		// detected.
		if (m_config.getListenPort() != config2.getListenPort()
				|| m_config.getGateWayCode() != config2.getGateWayCode()
				||( m_config.getServiceCode() != null && !m_config.getServiceCode().equals( config2.getServiceCode()))
				) {
		} else {
			return false;
		}

		// Only the config object changes here; the running CMPPServer copied its port at
		// construction and keeps listening on the old one.
		m_config.setConfig(config);

		return true;
	}
	
	//-----------------------------------------------------------------------------
}

//-----------------------------------------------------------------------------
// end of file
