/*
 * Contract for publishing a service described by a CedfCommand.
 */
package com.briverex.csmp.service;

import com.ws.cedf.command.CedfCommand;

public interface IPublish {
	/**
	 * 发布服务
	 *
	 * @param cmd
	 */
	void publish(CedfCommand cmd);
}
