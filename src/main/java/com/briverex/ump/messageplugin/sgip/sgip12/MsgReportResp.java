/*
 * Holds the reply to a status report: the 20-byte header, a one-byte result and an 8-byte reserve
 * field. buildFrom parses it from a body stream. It is written either as a byte array from
 * getPacket or field by field to a DataOutputStream.
 */
package com.briverex.ump.messageplugin.sgip.sgip12;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * SGIP 短消息状态报告的回应
 */
public class MsgReportResp extends MsgHead {

	// 执行结果
	private byte Result;

	// 保留，扩展用。
	private String Reserve = "";

	public MsgReportResp() {
		setCommandID(SGIP_REPORT_RESP);
		// 29 = 20 header + 1 result + 8 reserve. Both body fields are fixed-width, so this length
		// never changes.
		setTotalLength(29);
	}

	public byte getResult() {
		return Result;
	}

	public void setResult(byte result) {
		Result = result;
	}

	public String getReserve() {
		return Reserve;
	}

	public void setReserve(String reserve) {
		Reserve = reserve;
	}

	public static MsgReportResp buildFrom(DataInputStream dis, MsgHead msg_head)
			throws IOException {

		MsgReportResp msg_report_resp = new MsgReportResp();
		msg_report_resp.copyFrom(msg_head);

		// 执行结果
		msg_report_resp.Result = dis.readByte();

		// 保留，扩展用。
		msg_report_resp.Reserve = MsgUtils.readString(dis, 8);

		return msg_report_resp;
	}

	public void writeTo(OutputStream os) throws IOException {

		byte[] packet = getPacket();
		os.write(packet);
	}

	public byte[] getPacket() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		// GSIPHead
		super.writeTo(dos);

		// 执行结果
		dos.writeByte(getResult());

		// 保留，扩展用。
		MsgUtils.writeString(dos, getReserve(), 8);

		return baos.toByteArray();
	}

	/**
	 * Same layout as getPacket, streamed without a buffer.
	 */
	@Override
	public void writeTo(DataOutputStream dos) throws IOException {

		// GSIPHead
		super.writeTo(dos);

		// 执行结果
		dos.writeByte(getResult());

		// 保留，扩展用。
		MsgUtils.writeString(dos, getReserve(), 8);
	}
}
