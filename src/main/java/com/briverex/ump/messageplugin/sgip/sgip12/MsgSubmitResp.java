/*
 * Holds the reply to a submitted message: the header, a one-byte result and an 8-byte reserve
 * field. buildFrom reads the two body fields after the header. getPacket or
 * writeTo(DataOutputStream) writes them back in the same order.
 */
package com.briverex.ump.messageplugin.sgip.sgip12;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * SGIP 短消息提交的回应
 */
public class MsgSubmitResp extends MsgHead {

	// 执行结果, 0：提交正确
	private byte Result;

	// 保留，扩展用。
	private String Reserve = "";

	public MsgSubmitResp() {

		setCommandID(SGIP_SUBMIT_RESP);
		// 29 = 20 header + 1 result + 8 reserve, the same fixed size as the status report reply.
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

	public static MsgSubmitResp buildFrom(DataInputStream dis, MsgHead msg_head)
			throws IOException {

		MsgSubmitResp msg_submit_resp = new MsgSubmitResp();
		msg_submit_resp.copyFrom(msg_head);
		// This read order has to match the write order in getPacket and writeTo.
		msg_submit_resp.Result = dis.readByte();
		msg_submit_resp.Reserve = MsgUtils.readString(dis, 8);

		return msg_submit_resp;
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

		dos.writeByte(getResult());
		MsgUtils.writeString(dos, getReserve(), 8);

		return baos.toByteArray();
	}

	/**
	 * Writes the same bytes as getPacket, straight to dos with no intermediate buffer.
	 */
	@Override
	public void writeTo(DataOutputStream dos) throws IOException {

		super.writeTo(dos);

		dos.writeByte(getResult());
		MsgUtils.writeString(dos, getReserve(), 8);
	}
}
