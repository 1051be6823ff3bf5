/*
 * Command IDs for each SGIP message type. Each response ID is its request ID with the top bit set,
 * for example 0x00000001 for bind and 0x80000001 for bind response.
 */
package com.briverex.ump.messageplugin.sgip.sgip12;

public interface MsgCommand {
	public static final int SGIP_BIND = 0x00000001;
	/**
	 * Above Integer.MAX_VALUE as an unsigned value, so this literal is a negative int. Comparisons
	 * with a command ID read by readInt still match because both hold the same 32 bits.
	 */
	public static final int SGIP_BIND_RESP = 0x80000001;
	public static final int SGIP_SUBMIT = 0x00000003;
	public static final int SGIP_SUBMIT_RESP = 0x80000003;
	public static final int SGIP_DELIVER = 0x00000004;
	public static final int SGIP_DELIVER_RESP = 0x80000004;
	public static final int SGIP_TRACE_TEST = 0x00001000;
	public static final int SGIP_TRACE_TEST_RESP = 0x80001000;
	public static final int SGIP_UNBIND = 0x00000002;
	public static final int SGIP_UNBIND_RESP = 0x80000002;
	public static final int SGIP_REPORT = 0x00000005;
	public static final int SGIP_REPORT_RESP = 0x80000005;
}
