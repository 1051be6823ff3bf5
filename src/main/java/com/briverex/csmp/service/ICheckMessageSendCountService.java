package com.briverex.csmp.service;

import java.util.Map;

public interface ICheckMessageSendCountService {
	/**
	 * Returns whether the message passes the count check; errorQueueName names the queue for
	 * rejected data.
	 */
	boolean check(String bill_type, Map<String, Object> messageData, String errorQueueName);
}
