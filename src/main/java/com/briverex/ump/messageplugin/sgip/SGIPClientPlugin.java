/*
 * Adapts an SGIP client to a plugin lifecycle. A configuration object is built from a path or a
 * map, init creates the client from it together with the registered handler, and start and stop
 * drive that client. Outgoing messages, replies and report replies are handed to the client, and
 * an IOException on a message send becomes an MT link-off event on the handler. Configuration
 * edits are compared field by field against the live configuration to decide whether the submit or
 * deliver service must restart. Calls need the order regHandler, init, then start, because start,
 * stop, the send methods and getFeeCount use the client without a null check.
 */
package com.briverex.ump.messageplugin.sgip;

import com.briverex.csmp.service.IComunicationService;
import com.ws.log.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class SGIPClientPlugin {
	/**
	 * Either constructor replaces this default instance; setConfig and onConfigModify later change
	 * this object in place rather than swapping it.
	 */
	SGIPClientConfig m_sgip_config  = new SGIPClientConfig();
	/**
	 * Stays null until init runs, and isAvailable reports false in that state.
	 */
	SGIPClient m_sgip_client = null;
	private IComunicationService        m_handler       = null;
	
	/**
	 * Rejects a null or empty path so construction fails at once instead of later in init.
	 */
	public SGIPClientPlugin(String configPath){
		if(configPath == null || configPath.isEmpty()){
			throw new RuntimeException("SGIPClient config is empty!");
		}
		m_sgip_config = new SGIPClientConfig(configPath);
	}
	
	public SGIPClientPlugin(Map<String, Object> config){
		if(config == null || config.isEmpty()){
			throw new RuntimeException("SGIPClient config is empty!");
		}
		m_sgip_config = new SGIPClientConfig(config);
	}

	/**
	 * The handler is read here and passed to the client, so regHandler must be called before init
	 * for the client to receive it. Registering later only updates the field that receiveMessage
	 * uses. Always returns true.
	 */
	public boolean init() {
		boolean support_long_sms = m_sgip_config.isSupportLongSms();
		boolean support_wap_push = m_sgip_config.isSupportWapPush();
		
		m_sgip_client = new SGIPClient(m_handler, m_sgip_config, support_long_sms, support_wap_push);
		return true;
	}
	
	public void regHandler(IComunicationService handler) {
		m_handler = handler;
	}

	public boolean isAvailable(Map<String, Object> message) {
		if ( m_sgip_client == null ) {
			return false;
		}
		// Test mode reports the plugin as available without asking the client about connectivity.
		if ( m_sgip_config.isTestMode() ) {
			return true;
		}
		return m_sgip_client.canConnected();
	}
	
	/**
	 * Requires init first, since the client is used without a null check.
	 */
	public boolean start() {
		m_sgip_client.start();
		if ( m_sgip_config.isTestMode() ) {
			LogUtils.info("连接SGIP1.2模拟网关成功(档板模式)");
		}
		return true;
	}

	public boolean stop() {
		m_sgip_client.stop();
		if ( m_sgip_config.isTestMode() ) {
			LogUtils.info("断开SGIP1.2模拟网关(档板模式)");
		}
		return true;
	}
	
	public void onCommand(String source_plugin_name, String command) {
		
	}
	
	/**
	 * An IOException is reported as an MT link going Off; other send failures are rethrown to
	 * the caller.
	 */
	public void receiveMessage(Map<String, Object> message) {
		try{
			m_sgip_client.sendMessage(message);
		}catch(Exception e){
			if( e instanceof IOException){
				Map<String, Object> entry = new HashMap<String,Object>();
				entry.put("eventType", "linkTypeStatusChange");
				entry.put("status", "Off");
				entry.put("linkType", "MT");
				m_handler.onEvent(entry);
			}else{
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Unlike receiveMessage, every failure here is only logged as a warning and is not rethrown,
	 * so the caller does not see it.
	 */
	public void receiveMessageReply(Map<String, Object> message_reply) {
		try{
			m_sgip_client.sendMessageReply(message_reply);
		}catch(Exception e){
			LogUtils.warn(e);
		}
	}
	
	public void receiveMessageReport(Map<String, Object> message_report) {
		
	}
	
	/**
	 * Failures are logged and not rethrown, as in receiveMessageReply.
	 */
	public void receiveMessageReportReply(Map<String, Object> message_report_reply) {
		try{
			m_sgip_client.sendMessageReportReply(message_report_reply);
		}
		catch(Exception e){
			LogUtils.warn(e);
		}
	}

	public void setConfig(String config_xml, Hashtable<String, String> sub_config) {
		m_sgip_config.setConfig(config_xml);
	}
	
	public void setConfig(String config_xml) {
		m_sgip_config.setConfig(config_xml);
	}
	
	public boolean onConfigModify(String config_xml, Hashtable<String, String> sub_config) {
		return onConfigModify(config_xml);
	}

	/**
	 * Parses the new XML into a scratch config and compares it with the live one before applying
	 * it, because the comparison needs the old values. A string field whose new value is null does
	 * not trigger a restart. Example: changing only the service port from 8801 to 8802 restarts
	 * the deliver service but not the submit service. The result is false on every path.
	 */
	public boolean onConfigModify(String config_xml) {
		SGIPClientConfig sgip_config = new SGIPClientConfig();
		sgip_config.setConfig(config_xml);
		boolean restart_submit_service  = false;
		boolean restart_deliver_service = false;
		
		//需要重启Submit服务的判断
		if (sgip_config.getSMGAddress() != null
				&& !sgip_config.getSMGAddress().equals(
						m_sgip_config.getSMGAddress())) {
			restart_submit_service = true;
		}
		if (sgip_config.getSMGPort() != m_sgip_config.getSMGPort()) {
			restart_submit_service = true;
		}
		if (sgip_config.getNodeID() != null
				&& !sgip_config.getNodeID().equals(
						m_sgip_config.getNodeID())) {
			restart_submit_service = true;
		}
		if (sgip_config.getSPCorpID() != null
				&& !sgip_config.getSPCorpID().equals(
						m_sgip_config.getSPCorpID())) {
			restart_submit_service = true;
		}
		
		//需要重启Deliver服务的判断
		if ( m_sgip_config.getServicePort() != sgip_config.getServicePort()) {
			restart_deliver_service = true;
		}
		
		// The live config is updated before any restart is requested. The client was built with
		// this same object, so restarted services that read it see the new values.
		m_sgip_config.setConfig(config_xml);
		
		if (restart_submit_service) 
			m_sgip_client.restartSubmitService();
		if (restart_deliver_service)
			m_sgip_client.restartDeliverService();
		
		return false;
	}

	/**
	 * The account reported is the SP corp ID from the live configuration.
	 */
	public String getConnectionAccount() {
		return m_sgip_config.getSPCorpID();
	}
	
	public Integer getFeeCount(Map<String, Object> message) {
		return m_sgip_client.getFeeCount(message);
	}
}
