/*
 * Wraps a CMPP 2.0 client as a plugin. A constructor loads the config from a path or a map,
 * regHandler records the callback service, init builds the client from the config's long-SMS and
 * WAP-push flags, and start and stop drive its connection. Outgoing messages, replies and report
 * replies are passed to the client, and their exceptions are logged or printed rather than
 * rethrown.
 */
package com.briverex.ump;

import com.briverex.csmp.service.IComunicationService;
import com.ws.log.LogUtils;

import java.util.Hashtable;
import java.util.Map;

public class CMPP20ClientPlugin
{
	/**
	 * Both constructors either replace this default or throw, so every plugin built holds a config
	 * from its source.
	 */
	CMPP20ClientConfig m_cmpp_client_config = new CMPP20ClientConfig();
	CMPP20Client m_cmpp_client = null;
	private IComunicationService m_handler = null;

	public CMPP20ClientPlugin(String configPath)
	{
		if(configPath!=null && !configPath.isEmpty()) 
		{
			m_cmpp_client_config = new CMPP20ClientConfig(configPath);
		}
		else
		{
			throw new RuntimeException("CMPP20Client config is empty!");
		}
			
	}
	public CMPP20ClientPlugin(Map<String,Object> config){
		if(config!=null &&!config.isEmpty()){
			m_cmpp_client_config = new CMPP20ClientConfig(config);
		}
		else
		{
			throw new RuntimeException("CMPP20Client config is empty!");
		}
	}
	/**
	 * Call before init, because init hands the handler to the client when it builds it; a later
	 * call does not reach a client that already exists.
	 */
	public void regHandler(IComunicationService handler)
	{
		m_handler = handler;
	}

	public boolean init()
	{
		boolean support_long_sms = m_cmpp_client_config.isSupportLongSms();

		boolean support_wap_push = m_cmpp_client_config.isSupportWapPush();

		m_cmpp_client = new CMPP20Client(m_handler, m_cmpp_client_config, support_long_sms, support_wap_push);

		return true;
	}

	/**
	 * init must come first, since m_cmpp_client stays null until then.
	 */
	public boolean start()
	{
		m_cmpp_client.start();

		if(m_cmpp_client_config.isTestMode())
			LogUtils.info("连接CMPP2.0模拟网关成功(挡板模式)");

		return true;
	}

	public boolean stop()
	{
		m_cmpp_client.stop();

		if(m_cmpp_client_config.isTestMode())
			LogUtils.info("断开CMPP2.0模拟网关(挡板模式)");

		return true;
	}

	/**
	 * Test mode reports available without checking the connection, but only once init has built
	 * the client.
	 */
	public boolean isAvailable(Map<String,Object> message)
	{
		if(m_cmpp_client == null) return false;

		if(m_cmpp_client_config.isTestMode())
			return true;

		boolean flag = m_cmpp_client.isConnected();

		return flag;
	}

	public void onCommand(String source_plugin_name, String name)
	{
	}

	public void receiveMessage(Map<String,Object> message)
	{
		try
		{
			m_cmpp_client.sendMessage(message);
		}
		catch (Exception e)
		{
			LogUtils.warn(e);
		}
	}

	public void receiveMessageReply(Map<String,Object> message_reply)
	{
		try
		{
			m_cmpp_client.sendMessageReply(message_reply);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void receiveMessageReport(Map<String,Object> message_report)
	{
		Map<String,Object> message_report_reply = message_report;
	}

	public void receiveMessageReportReply(Map<String,Object> message_report_reply)
	{
		try
		{
			m_cmpp_client.sendMessageReportReply(message_report_reply);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setConfig(String config_xml, Hashtable<String, String> sub_config)
	{
		m_cmpp_client_config.setConfig(config_xml);
	}

	public void setConfig(String config_xml)
	{
		m_cmpp_client_config.setConfig(config_xml);
	}

	public boolean onConfigModify(String config_xml, Hashtable<String, String> sub_config)
	{
		return onConfigModify(config_xml);
	}

	public boolean onConfigModify(String config_xml)
	{
		return true;
	}

	/**
	 * The connection account is the SP corp id read from the config.
	 */
	public String getConnectionAccount()
	{
		return m_cmpp_client_config.getSPCorpID();
	}

	public Integer getFeeCount(Map<String, Object> message)
	{
		return m_cmpp_client.getFeeCount(message);
	}
}
