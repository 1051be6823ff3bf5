package com.briverex.csmp.service;

import java.util.Map;

import com.ws.cedf.command.CedfCommand;
import com.ws.cedf.command.RedisCommandChannel;
import com.ws.cedf.service.IService;

/**
 * Publishes commands on the Redis command channel (Storage, Channel) that the nodes subscribe to.
 */
public class CommandPublishService implements IService, IPublish {

	private final RedisCommandChannel m_channel = new RedisCommandChannel();

	@Override
	public void init(Map<String, Object> cfg) {
		// The whole service config is passed to the channel; this service reads no key of its own.
		m_channel.init(cfg);
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	@Override
	public void publish(CedfCommand cmd) {
		m_channel.publish(cmd);
	}
}
