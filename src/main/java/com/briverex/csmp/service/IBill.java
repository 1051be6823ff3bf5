/*
 * Billing contract for user and gateway submissions; each method takes ids, a message count and
 * content and returns a boolean, and userBill also takes a state.
 */
package com.briverex.csmp.service;

public interface IBill {
	// user 走的通道
	boolean userGatewaySubmit(String userId, String gwId, String billId, int msgCnt, String content);

	// user 未走通道
	boolean userSubmit(String userId, String billId, int msgCnt, String content);

	// gatway 走的通道
	boolean gatewaySubmit(String userId, String gwId, String billId, int msgCnt, String content);

	// gatway 未走通道
	boolean gatewayBill(String gwId, int msgCnt, String uniqid, String content);

	// user 走的通道
	boolean userBill(String userId, String gwId, String uniqid, int msgCnt, String content, String state);

}
