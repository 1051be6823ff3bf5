package com.briverex.csmp.service;

import java.util.Map;

public interface ICheckMessageSendCountService {
	/**
	 * Returns whether the message passes the count check; feeCount is the number of parts it
	 * counts for.
	 */
	boolean check(String bill_type, Map<String, Object> messageData, String feeCount);
}
