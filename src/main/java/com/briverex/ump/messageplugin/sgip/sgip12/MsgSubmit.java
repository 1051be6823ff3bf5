/*
 * Holds a message submission. It has fixed-width text and byte fields, a list of 21-byte recipient
 * numbers written after their count, and variable-length content written after its byte length.
 * The setters keep UserCount equal to the recipient list's size and MessageLength matched to
 * whichever content setter ran last. buildFrom reads the fields in wire order from a body stream.
 * getPacket and writeTo(DataOutputStream) recompute TotalLength from the recipient count and
 * content length, then write the header and the same fields.
 */
package com.briverex.ump.messageplugin.sgip.sgip12;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * 短消息提交
 */
public class MsgSubmit extends MsgHead {

	/**
	 * SP的服务代码
	 */
	String SPNumber = "";

	/**
	 * 付费号码
	 */
	String ChargeNumber = "";

	/**
	 * 短消息接收号码总数及接收者的手机号码, 每个接收号码占21个字节
	 */
	byte UserCount = 1;
	/**
	 * Adding through the list returned by getUserNumber() leaves UserCount unchanged, and
	 * UserCount decides how many entries are written.
	 */
	ArrayList UserNumber = new ArrayList();

	/**
	 * 企业代码
	 */
	String CorpId = "";

	/**
	 * 业务代码, 由SP定义
	 */
	String ServiceType = "";

	/**
	 * 计费类型
	 */
	byte FeeType = 1;

	/**
	 * 费用值
	 */
	String FeeValue = "00000";

	/**
	 * 赠送用户的话费
	 */
	String GivenValue = "00000";

	/**
	 * 代收费标志,0: 应收;1:实收
	 */
	byte AgentFlag = 0;

	/**
	 * 引起MT消息的原因
	 */
	byte MOrelatetoMTFlag = 0;

	/**
	 * 优先级
	 */
	byte Priority = 0;

	/**
	 * 短消息寿命的终止时间, 16个字节
	 */
	String ExpireTime = "";

	/**
	 * 短消息定时发送的时间, 16个字节
	 */
	String ScheduleTime = "";

	/**
	 * 状态报告标记: 0：该条消息只有最后出错时要返回状态报告 1：该条消息无论最后是否成功都要返回状态报告
	 * 2：该条消息不需要返回状态报告 3：该条消息仅携带包月计费信息，不下发给用户，要返回状态报告
	 */
	byte ReportFlag = 1;

	/**
	 * GSM协议类型 TP-PID
	 */
	byte TP_pid = 0;

	/**
	 * GSM协议类型 TP-UDHI
	 */
	byte TP_udhi = 0;

	/**
	 * 编码类型, 默认为15
	 */
	byte MessageCoding = 15;

	/**
	 * 信息类型
	 */
	byte MessageType = 0;

	/**
	 * 消息长度
	 */
	int MessageLength = 0;

	/**
	 * 短消息内容
	 */
	String MessageContent = "";
	
	/** 以字节形式给出的短消息内容, 优先于MessageContent写出 */
	byte[] MessageContentBytes;

	/**
	 * 保留，扩展用
	 */
	String Reserve = "";

	public MsgSubmit() {

		setCommandID(SGIP_SUBMIT);
	}

	public void setSPNumber(String SPNumber) {
		this.SPNumber = SPNumber;
	}

	public String getSPNumber() {
		return SPNumber;
	}

	public void setChargeNumber(String ChargeNumber) {
		this.ChargeNumber = ChargeNumber;
	}

	public String getChargeNumber() {
		return ChargeNumber;
	}

	/**
	 * Appends rather than replaces, so two calls leave two recipients.
	 */
	public void setUserNumber(String DestMobile) {
		addUserNumber(DestMobile);
	}

	/**
	 * Returns null for any index outside the list instead of throwing.
	 */
	public String getUserNumber(int index) {

		try {
			return (String) UserNumber.get(index);
		} catch (Exception e) {
			return null;
		}
	}

	public ArrayList getUserNumber() {
		return UserNumber;
	}

	/**
	 * The size is cast to byte, so a list of more than 127 entries wraps to a negative count.
	 */
	public void addUserNumber(String DestMobile) {
		UserNumber.add(DestMobile);
		UserCount = (byte) UserNumber.size();
	}

	public byte getUserCount() {
		return UserCount;
	}

	protected void setUserCount(byte UserCount) {
		this.UserCount = UserCount;
	}

	public void setCorpId(String CorpId) {
		this.CorpId = CorpId;
	}

	public String getCorpId() {
		return CorpId;
	}

	public void setServiceType(String ServiceType) {
		this.ServiceType = ServiceType;
	}

	public String getServiceType() {
		return ServiceType;
	}

	public void setFeeType(byte FeeType) {
		this.FeeType = FeeType;
	}

	public byte getFeeType() {
		return FeeType;
	}

	public void setFeeValue(String FeeValue) {
		this.FeeValue = FeeValue;
	}

	public String getFeeValue() {
		return FeeValue;
	}

	public void setGivenValue(String GivenValue) {
		this.GivenValue = GivenValue;
	}

	public String getGivenValue() {
		return GivenValue;
	}

	public void setAgentFlag(byte AgentFlag) {
		this.AgentFlag = AgentFlag;
	}

	public byte getAgentFlag() {
		return AgentFlag;
	}

	public void setMOrelatetoMTFlag(byte MOrelatetoMTFlag) {
		this.MOrelatetoMTFlag = MOrelatetoMTFlag;
	}

	public byte getMOrelatetoMTFlag() {
		return MOrelatetoMTFlag;
	}

	public void setPriority(byte Priority) {
		this.Priority = Priority;
	}

	public byte getPriority() {
		return Priority;
	}

	public void setExpireTime(String ExpireTime) {
		this.ExpireTime = ExpireTime;
	}

	public String getExpireTime() {
		return ExpireTime;
	}

	public void setScheduleTime(String ScheduleTime) {
		this.ScheduleTime = ScheduleTime;
	}

	public String getScheduleTime() {
		return ScheduleTime;
	}

	public void setReportFlag(byte ReportFlag) {
		this.ReportFlag = ReportFlag;
	}

	public byte getReportFlag() {
		return ReportFlag;
	}

	public void setTP_pid(byte TP_pid) {
		this.TP_pid = TP_pid;
	}

	public byte getTP_pid() {
		return TP_pid;
	}

	public void setTP_udhi(byte TP_udhi) {
		this.TP_udhi = TP_udhi;
	}

	public byte getTP_udhi() {
		return TP_udhi;
	}

	public void setMessageType(byte MessageType) {
		this.MessageType = MessageType;
	}

	public byte getMessageType() {
		return MessageType;
	}

	/**
	 * setMessageCoding does not recompute MessageLength, so changing the coding after this call
	 * leaves the length measured in the old charset. This setter also leaves MessageContentBytes
	 * in place, and non-null bytes are still what gets written.
	 */
	public void setMessageContent(String MessageContent) {
		this.MessageContent = MessageContent;

		if (MessageContent == null) {
			MessageLength = 0;

		} else {
			// Length in the charset of MessageCoding (set it first), as the content is written.
			MessageLength = MessageContent.getBytes(MsgUtils.charset(MessageCoding)).length;
		}
	}

	public String getMessageContent() {
		return MessageContent;
	}
	
	/**
	 * MessageLength becomes the array length, so 140 bytes gives 140 whatever MessageCoding is.
	 */
	public void setMessageContentBytes(byte[] MessageContent) {
		this.MessageContentBytes = MessageContent;
		
		if (MessageContent == null)
			MessageLength = 0;
		else
			MessageLength = MessageContent.length;
	}
	
	public byte[] getMessageContentBytes() {
		return MessageContentBytes;
	}

	public int getMessageCoding() {
		return MessageCoding;
	}

	public void setMessageCoding(byte MessageCoding) {
		this.MessageCoding = MessageCoding;
	}

	public int getMessageLength() {
		return MessageLength;
	}

	protected void setMessageLength(int messageLength) {
		MessageLength = messageLength;
	}

	public String getReserve() {
		return Reserve;
	}

	public void setReserve(String reserve) {
		Reserve = reserve;
	}

	public static MsgSubmit buildFrom(DataInputStream dis, MsgHead msg_head)
			throws IOException {

		MsgSubmit msg_submit = new MsgSubmit();
		msg_submit.copyFrom(msg_head);

		// Fields are read in exactly the order and widths getPacket writes them. UserCount is a
		// signed byte, so a value of 0 or below reads no recipients.
		msg_submit.SPNumber = MsgUtils.readString(dis, 21);
		msg_submit.ChargeNumber = MsgUtils.readString(dis, 21);
		msg_submit.UserCount = dis.readByte();

		for (int i = 0; i < msg_submit.UserCount; i++) {
			msg_submit.UserNumber.add(MsgUtils.readString(dis, 21));
		}
		msg_submit.CorpId = MsgUtils.readString(dis, 5);
		msg_submit.ServiceType = MsgUtils.readString(dis, 10);
		msg_submit.FeeType = dis.readByte();
		msg_submit.FeeValue = MsgUtils.readString(dis, 6);
		msg_submit.GivenValue = MsgUtils.readString(dis, 6);
		msg_submit.AgentFlag = dis.readByte();
		msg_submit.MOrelatetoMTFlag = dis.readByte();
		msg_submit.Priority = dis.readByte();
		msg_submit.ExpireTime = MsgUtils.readString(dis, 16);
		msg_submit.ScheduleTime = MsgUtils.readString(dis, 16);
		msg_submit.ReportFlag = dis.readByte();
		msg_submit.TP_pid = dis.readByte();
		msg_submit.TP_udhi = dis.readByte();
		msg_submit.MessageCoding = dis.readByte();
		msg_submit.MessageType = dis.readByte();

		// The content is kept both as raw bytes and as text decoded with MessageCoding's charset.
		// Because MessageContentBytes is set, writing a parsed submit back emits the original
		// bytes and does not re-encode the text.
		msg_submit.MessageLength = dis.readInt();
		msg_submit.MessageContentBytes = readBytes(dis, msg_submit.MessageLength);
		msg_submit.MessageContent = new String(msg_submit.MessageContentBytes, MsgUtils.charset(msg_submit.MessageCoding));

		msg_submit.Reserve = MsgUtils.readString(dis, 8);

		return msg_submit;
	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192, so the buffer grows only as data
	 * arrives instead of being sized from the declared length up front. For length 20000 the loop
	 * asks for 8192, 8192 and then 3616 bytes, or less when read returns fewer. A stream that ends
	 * first throws EOFException, and length 0 returns an empty array.
	 */
	private static byte[] readBytes(DataInputStream dis, int length)
			throws IOException {
		if (length < 0) {
			throw new IOException("invalid message length: " + length);
		}
		int chunk = Math.min(length, 8192);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(chunk);
		byte[] buf = new byte[chunk];
		int remaining = length;
		while (remaining > 0) {
			int n = dis.read(buf, 0, Math.min(remaining, buf.length));
			if (n < 0) {
				throw new EOFException();
			}
			baos.write(buf, 0, n);
			remaining -= n;
		}
		return baos.toByteArray();
	}

	/**
	 * Goes through getPacket, so TotalLength is updated before the single write.
	 */
	public void writeTo(OutputStream os) throws IOException {

		byte[] packet = getPacket();
		os.write(packet);
	}

	/**
	 * Sets TotalLength before writing, as writeTo(DataOutputStream) also does.
	 */
	public byte[] getPacket() throws IOException {
		// 164 字节对应一个接收号码, 每多一个号码再加21字节
		setTotalLength(164 + 21 * (getUserCount() - 1) + MessageLength);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		// SGIPHead
		super.writeTo(dos);

		MsgUtils.writeString(dos, getSPNumber(), 21);
		MsgUtils.writeString(dos, getChargeNumber(), 21);

		// The loop runs UserCount times, not once per list entry. An index past the list gets null
		// from getUserNumber(int), and that null is passed to writeString.
		dos.writeByte(getUserCount());
		for (int i = 0; i < getUserCount(); i++) {
			MsgUtils.writeString(dos, getUserNumber(i), 21);
		}

		MsgUtils.writeString(dos, getCorpId(), 5);
		MsgUtils.writeString(dos, getServiceType(), 10);

		dos.writeByte(getFeeType());
		MsgUtils.writeString(dos, getFeeValue(), 6);
		MsgUtils.writeString(dos, getGivenValue(), 6);
		dos.writeByte(getAgentFlag());
		dos.writeByte(getMOrelatetoMTFlag());
		dos.writeByte(getPriority());

		MsgUtils.writeString(dos, getExpireTime(), 16);
		MsgUtils.writeString(dos, getScheduleTime(), 16);

		dos.writeByte(getReportFlag());
		dos.writeByte(getTP_pid());
		dos.writeByte(getTP_udhi());
		dos.writeByte(getMessageCoding());
		dos.writeByte(getMessageType());

		// The length goes out as a 4-byte int before the content. Non-null MessageContentBytes are
		// written as they are; otherwise the text goes through writeString with the coding and
		// MessageLength as its width.
		dos.writeInt(getMessageLength());
		if (getMessageContentBytes() != null) {
			dos.write(getMessageContentBytes());
		} else {
			MsgUtils.writeString(dos, getMessageContent(), getMessageCoding(),
					getMessageLength());
		}

		MsgUtils.writeString(dos, getReserve(), 8);

		return baos.toByteArray();
	}

	/**
	 * Writes the same layout as getPacket, recomputing TotalLength first.
	 */
	@Override
	public void writeTo(DataOutputStream dos) throws IOException {
		// Example: three recipients and 10 content bytes give 164 + 21 × 2 + 10 = 216. The 164
		// covers the 20-byte header, every fixed field, one 21-byte number and the 4-byte length.
		setTotalLength(164 + 21 * (getUserCount() - 1) + MessageLength);

		// SGIPHead
		super.writeTo(dos);

		MsgUtils.writeString(dos, getSPNumber(), 21);
		MsgUtils.writeString(dos, getChargeNumber(), 21);

		dos.writeByte(getUserCount());
		for (int i = 0; i < getUserCount(); i++) {
			MsgUtils.writeString(dos, getUserNumber(i), 21);
		}

		MsgUtils.writeString(dos, getCorpId(), 5);
		MsgUtils.writeString(dos, getServiceType(), 10);

		dos.writeByte(getFeeType());
		MsgUtils.writeString(dos, getFeeValue(), 6);
		MsgUtils.writeString(dos, getGivenValue(), 6);
		dos.writeByte(getAgentFlag());
		dos.writeByte(getMOrelatetoMTFlag());
		dos.writeByte(getPriority());

		MsgUtils.writeString(dos, getExpireTime(), 16);
		MsgUtils.writeString(dos, getScheduleTime(), 16);

		dos.writeByte(getReportFlag());
		dos.writeByte(getTP_pid());
		dos.writeByte(getTP_udhi());
		dos.writeByte(getMessageCoding());
		dos.writeByte(getMessageType());

		dos.writeInt(getMessageLength());
		// Same content choice as getPacket, so the two write paths stay in step.
		if (getMessageContentBytes() != null) {
			dos.write(getMessageContentBytes());
		} else {
			MsgUtils.writeString(dos, getMessageContent(), getMessageCoding(),
					getMessageLength());
		}

		MsgUtils.writeString(dos, getReserve(), 8);
	}
}
