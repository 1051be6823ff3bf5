/*
 * Holds a status report as a fixed 64-byte packet: three int sequence values, a report type, the
 * recipient number, state, error code and a reserve field. buildFrom fills it from a body stream
 * that starts after the header. getPacket and writeTo(DataOutputStream) emit the header, then the
 * same fields in the same order.
 */
package com.briverex.ump.messageplugin.sgip.sgip12;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * SGIP 协议状态报告, 网关->SP
 */
public class MsgReport extends MsgHead {

	private int submit_sequence_1;
	private int submit_sequence_2;
	private int submit_sequence_3;
	private byte ReportType;
	
	//短消息接收者的手机号码
	private String UserNumber;
	
	// 发送报告的消息状态
	// 0：发送成功; 1：等待发送; 2：发送失败
	private byte State;

	// 当State＝2时为错误代码，否则为0
	private byte ErrorCode;

	// 保留，扩展用
	private String Reserve = "";

	public MsgReport() {

		setCommandID(SGIP_REPORT);
		// 64 = 20 header bytes + 44 body bytes: 3 × 4 for the sequences, 1 report type, 21 number,
		// 1 state, 1 error code and 8 reserve. No field varies in width, so the length is never
		// recomputed.
		setTotalLength(64);
	}

	public String getUserNumber() {
		return UserNumber;
	}

	public void setUserNumber(String user_number) {
		UserNumber = user_number;
	}

	public byte getReportType() {
		return ReportType;
	}

	public void setReportType(byte report_type) {
		ReportType = report_type;
	}

	public void setSubmitSequence1(int sequence) {
		submit_sequence_1 = sequence;
	}

	public int getSubmitSequence1() {
		return submit_sequence_1;
	}

	public void setSubmitSequence2(int sequence) {
		submit_sequence_2 = sequence;
	}

	public int getSubmitSequence2() {
		return submit_sequence_2;
	}

	public void setSubmitSequence3(int sequence) {
		submit_sequence_3 = sequence;
	}

	public int getSubmitSequence3() {
		return submit_sequence_3;
	}
	

	public byte getState() {
		return State;
	}

	public void setState(byte state) {
		State = state;
	}

	public byte getErrorCode() {
		return ErrorCode;
	}

	public void setErrorCode(byte error_code) {
		ErrorCode = error_code;
	}

	public String getReserve() {
		return Reserve;
	}

	public void setReserve(String reserve) {
		Reserve = reserve;
	}

	public static MsgReport buildFrom(DataInputStream dis, MsgHead msg_head)
			throws IOException {

		// Field order and widths must mirror getPacket and writeTo exactly. readInt and readByte
		// throw EOFException if the body ends early.
		MsgReport msg_report = new MsgReport();
		msg_report.copyFrom(msg_head);

		// Sequue
		msg_report.submit_sequence_1 = dis.readInt();
		msg_report.submit_sequence_2 = dis.readInt();
		msg_report.submit_sequence_3 = dis.readInt();
		msg_report.ReportType = dis.readByte();
		
		//短消息接收者的手机号码
		msg_report.UserNumber = MsgUtils.readString(dis, 21);

		// 发送报告的消息状态
		// 0：发送成功; 1：等待发送; 2：发送失败
		msg_report.State = dis.readByte();

		msg_report.ErrorCode = dis.readByte();

		// 保留，扩展用
		msg_report.Reserve = MsgUtils.readString(dis, 8);

		return msg_report;
	}

	public void writeTo(OutputStream os) throws IOException {

		// Builds the full packet in memory first, so the target stream receives it in a single
		// write.
		byte[] packet = getPacket();
		os.write(packet);
	}

	public byte[] getPacket() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		// GSIPHead
		super.writeTo(dos);

		// Sequue
		dos.writeInt(getSubmitSequence1());
		dos.writeInt(getSubmitSequence2());
		dos.writeInt(getSubmitSequence3());
		dos.writeByte(getReportType());
		
		// 短消息接收者的手机号码
		MsgUtils.writeString(dos, getUserNumber(), 21);
		
		dos.writeByte(getState());
		dos.writeByte(getErrorCode());
		

		// 保留，扩展用
		MsgUtils.writeString(dos, getReserve(), 8);

		return baos.toByteArray();
	}

	/**
	 * Writes the same bytes as getPacket, directly to dos with no intermediate buffer. When a
	 * field is added, both paths have to change together.
	 */
	@Override
	public void writeTo(DataOutputStream dos) throws IOException {

		// GSIPHead
		super.writeTo(dos);

		// Sequue
		dos.writeInt(getSubmitSequence1());
		dos.writeInt(getSubmitSequence2());
		dos.writeInt(getSubmitSequence3());
		dos.writeByte(getReportType());
		
		// 短消息接收者的手机号码
		MsgUtils.writeString(dos, getUserNumber(), 21);

		dos.writeByte(getState());
		dos.writeByte(getErrorCode());

		// 保留，扩展用
		MsgUtils.writeString(dos, getReserve(), 8);
	}
}
