/*
 * Sends and receives node commands over one Redis pub/sub channel: publish serializes a
 * CedfCommand to JSON, and subscribe registers a listener whose messages go through dispatch.
 * dispatch parses each message, drops it unless its range and name select this node, and hands it
 * to each configured handler with a matching command word.
 */
package com.ws.cedf.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.ws.cedf.config.ConfigUtils;
import com.ws.commons.utils.JedisUtil;
import com.ws.commons.utils.JedisUtilManager;
import com.ws.log.LogUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.JedisPubSub;

/**
 * Commands as JSON on the Redis pub/sub channel Channel of the storage Storage. A received
 * command for this node (range "cluster" with its ClusterName, or "node" with its
 * ApplicationName) goes to the handlers of CommandHandlers whose command word it has.
 */
public class RedisCommandChannel implements ICommandChannel {

	private static final String PARAM_STORAGE = "Storage";
	private static final String PARAM_CHANNEL = "Channel";
	public static final String PARAM_COMMAND_HANDLERS = "CommandHandlers";

	private JedisUtil m_jedis_util;

	private String m_channel;

	private List<ICommandHandler> m_handlers = new ArrayList<ICommandHandler>();

	@Override
	@SuppressWarnings("unchecked")
	public void init(Map<String, Object> config) {
		m_jedis_util = JedisUtilManager.getJedisUtilInstance((String) config.get(PARAM_STORAGE));
		m_channel = (String) config.get(PARAM_CHANNEL);
		// Without CommandHandlers the list stays empty, so matching commands are parsed and
		// dropped.
		if (config.get(PARAM_COMMAND_HANDLERS) != null) {
			m_handlers = (List<ICommandHandler>) config.get(PARAM_COMMAND_HANDLERS);
		}
	}

	/**
	 * Subscribes and waits (up to 5 s) until the subscription stands.
	 */
	@Override
	public void subscribe() {
		JedisPubSub subscriber = new JedisPubSub() {
			@Override
			public void onMessage(String channel, String message) {
				dispatch(message);
			}
		};
		m_jedis_util.sub(subscriber, m_channel);
		// Polls every 100 ms up to 50 times; after that it returns silently, subscribed or not,
		// and an interrupt ends the wait early with the flag restored.
		for (int i = 0; i < 50 && !subscriber.isSubscribed(); i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	@Override
	public void publish(CedfCommand message) {
		// publish is called through a Jedis cast, since JedisCommands doesn't declare it; the
		// connection goes back in finally even if publishing fails.
		JedisCommands jedis = m_jedis_util.getJedis();
		try {
			((Jedis) jedis).publish(m_channel, JSON.toJSONString(message));
		} finally {
			m_jedis_util.returnResource(jedis);
		}
	}

	private void dispatch(String message) {
		try {
			CedfCommand command = JSON.parseObject(message, CedfCommand.class);
			boolean is_mine = ("cluster".equals(command.getRange()) && ConfigUtils.getCluster().equals(command.getName()))
					|| ("node".equals(command.getRange()) && ConfigUtils.getId().equals(command.getName()));
			if (!is_mine) {
				LogUtils.debugFormat("{}\t{}\t{}", getClass().getSimpleName(), "ignored", message);
				return;
			}
			// Every handler whose word matches, in any case, gets the command; their boolean
			// results are ignored, and an exception from parsing or a handler is only logged.
			for (ICommandHandler handler : m_handlers) {
				if (handler.getCommand().equalsIgnoreCase(command.getCommand())) {
					handler.handle(command);
				}
			}
		} catch (Exception e) {
			LogUtils.warn(getClass().getSimpleName() + "\tdispatch\t" + message, e);
		}
	}
}
