/*
 * Runs a CMPP 2.0 server plugin and connects it to named event queues. init reads five queue names
 * and an optional list of users whose MT messages take a separate cache queue. It then creates the
 * plugin, registers this object as its handler and initialises it. onEvent routes received MT, MA
 * and RA data into those queues, and it counts connections per user from linkTypeStatusChange
 * events in user_connect_cache. A daemon timer started in start re-announces each user's On or Off
 * link status every 30 seconds from that map. send passes outgoing MO messages and reports back to
 * the plugin.
 */
package com.briverex.csmp.service;

import com.briverex.ump.messageplugin.cmpp20server.CMPPServerPlugin;
import com.ws.cedf.config.ConfigUtils;
import com.ws.cedf.event.EventUtils;
import com.ws.cedf.monitor.MonitorUtils;
import com.ws.cedf.service.IService;
import com.ws.log.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CMPP20AccessAgentService implements IService, IComunicationService
{

	private final static String PARAM_ID = "id";
	private final static String PARAM_MESSAGEWAITINGPROCESSQUEUE = "MessageWaitingProcessQueue";
	private final static String PARAM_USER_LINK_STATUS_CHANGE_QUEUE = "UserLinkStatusChangeQueue";
	private final static String PARAM_MOMESSAGEANSWERWAITINGPROCESSQUEUE = "MoMessageAnswerWaitingProcessQueue";
	private final static String PARAM_REPORTANSWERWAITINGPROCESSQUEUE = "ReportAnswerWaitingProcessQueue";
	private final static String PARAM_USECACHEQUEUEUSERS = "UseCacheQueueUsers";
	private final static String PARAM_MESSAGECACHEQUEUE = "MessageCacheQueue";


	private String m_id;
	private String m_user_link_status_change_queue_name;

	private String m_message_waiting_process_queue;

	private String m_messgae_cache_queue;

	private String m_momessage_answer_wait_process_queue_name;
	private String m_report_answer_wait_process_queue_name;

	// 使用缓存队列的用户
	private Map<String, String> m_user_ues_cache_queue = new ConcurrentHashMap<String, String>();

	CMPPServerPlugin m_cmpp_server_plugin = null;

	// 每个用户当前的连接数
	Map<String, AtomicInteger> user_connect_cache = new ConcurrentHashMap<String, AtomicInteger>();

	/**
	 * Used as a monitor by synchronized blocks in the timer task and in updateUserConnectCache,
	 * which serialises map iteration with the creation of new users.
	 */
	final Lock user_connect_cache_lock = new ReentrantLock();
	/**
	 * The second argument makes the timer thread a daemon, so a running schedule does not keep the
	 * JVM alive.
	 */
	private Timer m_timer = new Timer(this.getClass().getSimpleName(), true);



	@SuppressWarnings("unchecked")
	@Override
	public void init(Map<String, Object> config)
	{
		String queue_name = (String) config.get(PARAM_USER_LINK_STATUS_CHANGE_QUEUE);
		if (queue_name == null || queue_name.isEmpty())
		{
			throw new RuntimeException("CMPP20AccessAgentService::init:" + PARAM_USER_LINK_STATUS_CHANGE_QUEUE
					+ " cannot be empty!");
		}
		m_user_link_status_change_queue_name = queue_name;

		// Each of the five queue names is required, and init throws a RuntimeException on the
		// first one that is missing or empty.
		queue_name = (String) config.get(PARAM_MESSAGEWAITINGPROCESSQUEUE);
		if (queue_name == null || queue_name.isEmpty())
		{
			throw new RuntimeException("CMPP20AccessAgentService::init:" + PARAM_MESSAGEWAITINGPROCESSQUEUE
					+ " cannot be empty!");
		}
		m_message_waiting_process_queue = queue_name;


		queue_name = (String) config.get(PARAM_MOMESSAGEANSWERWAITINGPROCESSQUEUE);
		if (queue_name == null || queue_name.isEmpty())
		{
			throw new RuntimeException("CMPP20AccessAgentService::init:" + PARAM_MOMESSAGEANSWERWAITINGPROCESSQUEUE
					+ " cannot be empty!");
		}
		m_momessage_answer_wait_process_queue_name = queue_name;

		queue_name = (String) config.get(PARAM_REPORTANSWERWAITINGPROCESSQUEUE);
		if (queue_name == null || queue_name.isEmpty())
		{
			throw new RuntimeException("CMPP20AccessAgentService::init:" + PARAM_REPORTANSWERWAITINGPROCESSQUEUE
					+ " cannot be empty!");
		}
		m_report_answer_wait_process_queue_name = queue_name;

		queue_name = (String) config.get(PARAM_MESSAGECACHEQUEUE);
		if (queue_name == null || queue_name.isEmpty())
		{
			throw new RuntimeException("ReceiveMoHandler::init:" + PARAM_REPORTANSWERWAITINGPROCESSQUEUE
					+ " cannot be empty!");
		}
		m_messgae_cache_queue = queue_name;

		String temp = (String) config.get(PARAM_USECACHEQUEUEUSERS);
		if (temp != null && !temp.isEmpty())
		{
			// The list is split on a literal '|'. For example, "a|b" enables the cache queue for
			// users a and b, and an empty segment becomes an empty-string key.
			String[] users = temp.split("\\|");
			for (String user : users)
			{

				m_user_ues_cache_queue.put(user, user);
			}
		}

		m_id = (String) config.get(PARAM_ID);


		// The plugin receives the whole service configuration, and the handler is registered
		// before plugin init runs.
		m_cmpp_server_plugin = new CMPPServerPlugin(config);
		m_cmpp_server_plugin.regHandler(this);
		m_cmpp_server_plugin.init();

	}

	@Override
	public void start()
	{
		m_cmpp_server_plugin.start();

		// 启动时，收集业务实例ID--用于监控
		Map<String, Object> collece_map = new HashMap<String, Object>();
		collece_map.put("accSvcId", m_id);
		MonitorUtils.collect("INFO_ACCESS_SERVICE_ID_SET", collece_map);

		// 每30秒按连接数重发各用户的链路状态
		m_timer.schedule(new TimerTask()
		{

			@Override
			public void run()
			{
				try
				{
					// Iterating while holding the monitor lets iterator.remove run without a
					// concurrent insert of a new user from updateUserConnectCache.
					synchronized (user_connect_cache_lock)
					{
						Iterator<Map.Entry<String, AtomicInteger>> iterator = user_connect_cache.entrySet().iterator();

						while (iterator.hasNext())
						{
							Map.Entry<String, AtomicInteger> entry = iterator.next();

							if (entry == null)
							{
								continue;
							}
							String userid = entry.getKey();
							AtomicInteger count = entry.getValue();
							if (count.get() <= 0)
							{
								// 剩余数量小于等于0，发送下线状态并移除该用户
								Map<String, Object> event = new HashMap<String, Object>();
								event.put("eventType", "linkTypeStatusChange");
								event.put("ClusterName", ConfigUtils.getCluster());
								event.put("ApplicationName", ConfigUtils.getId());
								event.put("Protocol", "CMPP20");
								event.put("ServiceId", m_id);
								event.put("userId", userid);
								event.put("status", "Off");
								sendCommand(event);
								// A user who got Off here is dropped from the map, so the next
								// tick sends nothing for that user until a new On arrives.
								iterator.remove();

							}
							else if (count.get() > 0)
							{
								Map<String, Object> event = new HashMap<String, Object>();
								event.put("eventType", "linkTypeStatusChange");
								event.put("ClusterName", ConfigUtils.getCluster());
								event.put("ApplicationName", ConfigUtils.getId());
								event.put("Protocol", "CMPP20");
								event.put("ServiceId", m_id);
								event.put("userId", userid);
								event.put("status", "On");
								event.put("linkType", "MT");

								sendCommand(event);
							}
						}
					}
				} catch (Exception e)
				{
					LogUtils.warnFormat("检查CMPP20AccessService{}的状态时，发送异常", m_id, e);
				}

			}

		}, 0, 30000L);
	}

	@Override
	public void stop()
	{
		try
		{
			// Exceptions here and in the plugin stop are swallowed, so the plugin is still stopped
			// even if cancelling the timer fails.
			m_timer.cancel();
		} catch (Exception e)
		{
		}
		try
		{
			m_cmpp_server_plugin.stop();
		} catch (Exception e)
		{
		}
	}

	@Override
	public boolean send(Map<String, Object> entry)
	{
		// Expects entry to carry a dataType value; MO goes to receiveMessage, RPT goes to
		// receiveMessageReport, and any other type returns false.
		if (entry.get("dataType").equals("MO"))
		{
			try
			{
				m_cmpp_server_plugin.receiveMessage(entry);
				return true;
			} catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
		else if (entry.get("dataType").equals("RPT"))
		{
			try
			{
				m_cmpp_server_plugin.receiveMessageReport(entry);
				MonitorUtils.collect("MESSAGE_REPORTSEND", entry);
				return true;
			} catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}

		return false;
	};

	@Override
	public void onEvent(Map<String, Object> entry)
	{
		if (entry == null || entry.isEmpty())
		{
			return;
		}
		else
		{
			// Every handled event is stamped with this service's id before it is routed.
			entry.put("accSvcId", m_id);

			String eventType = (String) entry.get("eventType");

			if ("rcvData".equals(eventType))
			{
				// MT 消息：使用缓存队列的用户进入缓存队列，其余进入待处理队列
				String dataType = (String) entry.get("dataType");
				if ("MT".equals(dataType))
				{

					// The cache-queue set decides the route: a listed user's MT goes to the cache
					// queue and every other user's MT goes to the waiting queue.
					String user = m_user_ues_cache_queue.get(entry.get("userId"));
					if (user == null || user.isEmpty())
					{
						EventUtils.add(m_message_waiting_process_queue, "", entry);
					}
					else
					{
						EventUtils.add(m_messgae_cache_queue, "", entry);
					}
				}

				else if ("MA".equals(dataType))
				{
					EventUtils.add(m_momessage_answer_wait_process_queue_name, "", entry);
				}
				else if ("RA".equals(dataType))
				{
					entry.put("accSvcId", m_id);
					// The report-answer receive time is stored as epoch milliseconds in string
					// form.
					entry.put("rptAnsRcvTime", String.valueOf(System.currentTimeMillis()));
					EventUtils.add(m_report_answer_wait_process_queue_name, "", entry);

					MonitorUtils.collect("MESSAGE_REPORTANSWER", entry);
				}
			}
			else if ("linkTypeStatusChange".equals(eventType))
			{
				entry.put("ClusterName", ConfigUtils.getCluster());
				entry.put("ApplicationName", ConfigUtils.getId());
				entry.put("Protocol", "CMPP20");
				entry.put("ServiceId", m_id);

				String status = (String) entry.get("status");
				String userid = (String) entry.get("userId");

				// Any status other than "On" counts as a disconnect and lowers the user's count.
				int count = updateUserConnectCache(status, userid);

				// 下线时仅在该用户已无连接时才发送状态
				if (count <= 0 || !"Off".equals(status))
				{
					String link_type = (String) entry.get("linkType");
					if ("MT".equalsIgnoreCase(link_type))
					{
						if ("On".equals(status))
						{
							MonitorUtils.collect("USER_REQUEST", entry);
						}
					}

					sendCommand(entry);

				}
			}
		}

	}

	// 按 MT、MO、RPT 三种链路类型分别发送状态
	private void sendCommand(Map<String, Object> entry)
	{
		entry.put("linkType", "MT");
		EventUtils.add(m_user_link_status_change_queue_name, "", entry);
		MonitorUtils.collect("USER_STATUS", entry);

		entry.put("linkType", "MO");
		EventUtils.add(m_user_link_status_change_queue_name, "", entry);
		MonitorUtils.collect("USER_STATUS", entry);

		// rpt 生成OMC的字段
		entry.put("linkType", "RPT");
		entry.put("field", EventUtils.getFieldString(m_id, (String) entry.get("userId")));
		EventUtils.add(m_user_link_status_change_queue_name, "", entry);

		MonitorUtils.collect("USER_STATUS", entry);
	}

	private int updateUserConnectCache(String status, String userid)
	{
		AtomicInteger count = user_connect_cache.get(userid);
		if ("On".equals(status))
		{
			if (count == null)
			{
				synchronized (user_connect_cache_lock)
				{
					count = user_connect_cache.get(userid);
					if (count == null)
					{
						count = new AtomicInteger(1);
						user_connect_cache.put(userid, count);
					}
					else
					{
						count.incrementAndGet();
					}
				}
			}
			else
			{
				count.incrementAndGet();
			}
		}
		else if (count == null)
		{
			count = user_connect_cache.get(userid);
			if (count == null)
			{
				count = new AtomicInteger(0);
				user_connect_cache.put(userid, count);
			}
			else
			{
				count.decrementAndGet();
			}

		}
		else
		{
			count.decrementAndGet();
		}

		return count.get();
	}


	public String getId()
	{
		return m_id;
	}

	public void setId(String id)
	{
		this.m_id = id;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getSomeAttribute(Map<String, Object> config, String... method)
	{
		if (method != null && method.length > 0 && ("serviceId".equalsIgnoreCase(method[0])))
			return (T) getId();
		return null;
	}
}
