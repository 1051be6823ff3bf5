/*
 * Holds the command id values carried in a message header. Each response id is its request id with
 * the top bit 0x80000000 set, so SMGP_SUBMIT 0x00000002 pairs with SMGP_SUBMIT_RESP 0x80000002.
 */
package com.briverex.ump.messageplugin.smgp30client.smgp30;

/**
 * SMGP 30 消息接口
 */
public interface MsgCommand {
	public static final int SMGP_CONNECT           = 0x00000001;
	public static final int SMGP_CONNECT_RESP      = 0x80000001;
	public static final int SMGP_SUBMIT            = 0x00000002;
	public static final int SMGP_SUBMIT_RESP       = 0x80000002;
	public static final int SMGP_DELIVER           = 0x00000003;
	public static final int SMGP_DELIVER_RESP      = 0x80000003;
	public static final int SMGP_ACTIVE_TEST       = 0x00000004;
	public static final int SMGP_ACTIVE_TEST_RESP  = 0x80000004;
	public static final int SMGP_TERMINATE         = 0x00000006;
	public static final int SMGP_TERMINATE_RESP    = 0x80000006;
}
