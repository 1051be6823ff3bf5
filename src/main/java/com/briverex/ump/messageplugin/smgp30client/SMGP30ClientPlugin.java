/*
 * Wraps one SMGP 3.0 client, which holds several gateway connections, behind a plugin lifecycle. A
 * constructor loads the configuration, and then regHandler, init and start must run in that order:
 * init builds the SMGP30Client from the handler and config present at that moment. The receive
 * methods pass outgoing messages, replies and report replies to that client, log any exception and
 * do not rethrow it. onConfigModify reports whether one of the connection settings changed.
 */
package com.briverex.ump.messageplugin.smgp30client;

import com.briverex.csmp.service.IComunicationService;
import com.ws.log.LogUtils;

import java.util.Hashtable;
import java.util.Map;

/**
 * SMGP3.0接口的SMGP Client插件（多连接）
 */
public class SMGP30ClientPlugin {

	// 插件配置，XML格式
	SMGP30ClientConfig m_smgp_client_config = new SMGP30ClientConfig();
	
	// 一个处理线程（多个子连接）
	SMGP30Client 		m_smgp_client = null;
	
	/**
	 * Null until regHandler runs. init passes the value current at that moment, so a handler
	 * registered after init never reaches the client.
	 */
	private IComunicationService m_handler = null;
	
	/**
	 * 构造函数一，用XML配置文件构造
	 * @param config_file 配置文件
	 */
	public SMGP30ClientPlugin(String config_file) {
		// A null or empty path is rejected at once. No client exists until init.
		if (config_file == null || config_file.isEmpty()) {
			throw new RuntimeException("SMGP30Client config is empty!");
		}
		m_smgp_client_config = new SMGP30ClientConfig(config_file);
	}
	
	/**
	 * 构造函数二
	 * @param config 配置内容
	 */
	public SMGP30ClientPlugin(Map<String, Object> config) {
		if (config == null || config.isEmpty()) {
			throw new RuntimeException("SMGP30Client config is empty!");
		}
		m_smgp_client_config = new SMGP30ClientConfig(config);
	}
	
	/**
	 * 注册消息将要处理的类
	 */
	public void regHandler(IComunicationService handler){
		m_handler = handler;
	}
	
	/**
	 * 插件初始化
	 */
	public boolean init() {
		// Both flags are read once here and passed by value. Changing them in the config later
		// does not affect a client that has already been built.
		boolean support_long_sms = m_smgp_client_config.isSupportLongSms();
	    boolean support_wap_push = m_smgp_client_config.isSupportWapPush();
		
		m_smgp_client = new SMGP30Client(m_handler, m_smgp_client_config, support_long_sms, support_wap_push);
		return true;
	}
	
	/**
	 * 启动和网关的连接
	 */
	public boolean start() {
		// Throws NullPointerException if init has not run. The result is always true; connecting
		// happens inside the client, and this method does not wait for it.
		m_smgp_client.start();
		//模拟网关时判断是否与模拟网关连接成功
		if(m_smgp_client_config.isTestMode())
			LogUtils.info("连接SMGP3.0模拟网关成功(挡板模式)");
		
		return true;
	}
	
	/**
	 * 断开和网关的连接
	 */
	public boolean stop() {
		m_smgp_client.stop();
		if(m_smgp_client_config.isTestMode())
			LogUtils.info("断开SMGP3.0模拟网关(挡板模式)");
		
		return true;
	}
	
	/**
	 * 当前通道是否能够负荷测试用消息的发送
	 */
	public boolean isAvailable(Map<String, Object> message) {
		// Before init there is no client, so the channel reports itself unavailable.
		if(m_smgp_client == null)
			return false;
		//如果没有连接网关，但处于挡板模式，也告诉上层可以提交。
		if(m_smgp_client_config.isTestMode()){
			// In test mode the caller may submit even with no live gateway connection.
			return true;
		}
		boolean flag = m_smgp_client.isConnected();
		return flag;
	}

	/**
	 * 收到来自Application的命令
	 * @param source_plugin_name 来源插件名称
	 * @param command 命令的内容
	 */
	public void onCommand(String source_plugin_name, String command) {
		
	}
	
	/**
	 * 协议插件收到来自 Application 的短信消息，交由成员 m_smgp_client 进行处理。
	 * @param message 待发送的短信Key-Value
	 */
	public void receiveMessage(Map<String, Object> message) {
		try  {
			// Any failure is only logged, including a NullPointerException before init. The caller
			// gets no signal that the message was not sent.
			m_smgp_client.sendMessage(message);
		} catch (Exception e) {
			LogUtils.warn(e);
		}
	}

	/**
	 * 收到应答消息
	 */
	public void receiveMessageReply(Map<String, Object> message_reply) {
		// Any exception here is logged and swallowed.
		try {
			m_smgp_client.sendMessageReply(message_reply);
		} catch (Exception e) {
			LogUtils.warn(e);
		}

	}

	/**
	 * 收到状态报告消息
	 */
	public void receiveMessageReport(Map<String, Object> message_report) {
		
	}
	
	/**
	 * 收到状态报告应答消息
	 */
	public void receiveMessageReportReply(Map<String, Object> message_report_reply) {
		try {
			// Same pattern as receiveMessageReply: the failure is logged, and the report reply is
			// dropped.
			m_smgp_client.sendMessageReportReply(message_report_reply);
		} catch (Exception e) {
			LogUtils.warn(e);
		}
	}

	/**
	 * 设置XML节点的配置信息
	 * @param config_xml  配置文件内容
	 * @param sub_config 子配置文件内容
	 */
	public void setConfig(String config_xml, Hashtable<String, String> sub_config) {
		m_smgp_client_config.setConfig(config_xml);
	}
	
	/**
	 * @param config_xml  配置文件内容
	 */
	public void setConfig(String config_xml) {
		m_smgp_client_config.setConfig(config_xml);
	}
	
	/**
	 * 配置发生变化
	 */
	public boolean onConfigModify(String config_xml, Hashtable<String, String> sub_config) {
		boolean flag = onConfigModify(config_xml);
		return flag;
	}

	/**
	 * 配置发生变化
	 */
	public boolean onConfigModify(String config_xml) {
		// Parses the new XML into a scratch config and compares four settings in this order: max
		// connections, gateway address, port and SP corp ID. The first difference applies the XML
		// to the live config and returns true. If only other settings differ, the call returns
		// false and the live config stays unchanged. A null address or corp ID in the new XML
		// counts as no change. Example: only the port moves from 8890 to 8891, so the first two
		// checks pass and the port check returns true.
		if (config_xml != null) {
			SMGP30ClientConfig smgp_client_config = new SMGP30ClientConfig();
			smgp_client_config.setConfig(config_xml);
			
			if (smgp_client_config.getMaxConnNum() != m_smgp_client_config.getMaxConnNum()) {
				m_smgp_client_config.setConfig(config_xml);
				return true;
			}
			
			if (smgp_client_config.getSMGAddress() != null && !smgp_client_config.getSMGAddress().equals(m_smgp_client_config.getSMGAddress())) {
				m_smgp_client_config.setConfig(config_xml);
				return true;
			}
			
			if (smgp_client_config.getSMGPort() != m_smgp_client_config.getSMGPort()) {
				m_smgp_client_config.setConfig(config_xml);
				return true;
			}
			
			if (smgp_client_config.getSPCorpID() != null && !smgp_client_config.getSPCorpID().equals(m_smgp_client_config.getSPCorpID())) {
				m_smgp_client_config.setConfig(config_xml);
				return true;
			}
		}
		
		return false;
	}

	public String getConnectionAccount() {
		// The account is the SP corp ID, the same value the connector sends as Source_Addr at
		// login.
		return m_smgp_client_config.getSPCorpID();
	}

	public Integer getFeeCount(Map<String, Object> message) {
		return m_smgp_client.getFeeCount(message);
	}
}
