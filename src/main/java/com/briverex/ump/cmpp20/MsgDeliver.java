/*
 * A CMPP 2.0 deliver packet is converted to and from bytes here. buildFrom reads only the body,
 * after the caller has parsed the header into msg_head. It fills the report fields from the
 * content when the packet is a report long enough to hold them. writeTo works the other way,
 * building report content from those fields when no content bytes were set, and computing the
 * total length before the header is written.
 */
package com.briverex.ump.cmpp20;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Deliver (an MO message, or a status report when Registered_Delivery is 1): the 12-byte header,
 * then Msg_Id 8, Dest_Id 21, Service_Id 10, TP_pid 1, TP_udhi 1, Msg_Fmt 1, Src_terminal_Id 21,
 * Registered_Delivery 1, Msg_Length 1, Msg_Content, Reserved 8. A report's content is 60 bytes:
 * Msg_Id 8, Stat 7, Submit_time 10, Done_time 10, Dest_terminal_Id 21, SMSC_sequence 4.
 */
public class MsgDeliver extends MsgHead
{
	private long msg_Id;
	private String dest_Id;
	private String service_Id;
	private byte tP_pid;
	private byte tP_udhi;
	private byte msg_Fmt;
	private String src_terminal_Id;
	private byte registered_Delivery;
	/**
	 * The content starts empty, not null, so writeTo can take its length for a deliver whose
	 * content was never set.
	 */
	private byte[] msgContentBytes = new byte[0];

	private long msg_Id_report;
	private String stat;
	private String submit_time;
	private String done_time;
	private String dest_terminal_Id;
	private int sMSC_sequence;

	public MsgDeliver()
	{
		setCommand_Id(MsgCommand.CMPP_DELIVER);
	}

	public long getMsg_Id()
	{
		return msg_Id;
	}

	public void setMsg_Id(long msg_Id)
	{
		this.msg_Id = msg_Id;
	}

	public String getDest_Id()
	{
		return dest_Id;
	}

	public void setDest_Id(String dest_Id)
	{
		this.dest_Id = dest_Id;
	}

	public String getService_Id()
	{
		return service_Id;
	}

	public void setService_Id(String service_Id)
	{
		this.service_Id = service_Id;
	}

	public byte getTP_udhi()
	{
		return tP_udhi;
	}

	public void setTP_udhi(byte tP_udhi)
	{
		this.tP_udhi = tP_udhi;
	}

	public byte getMsg_Fmt()
	{
		return msg_Fmt;
	}

	public void setMsg_Fmt(byte msg_Fmt)
	{
		this.msg_Fmt = msg_Fmt;
	}

	public String getSrc_terminal_Id()
	{
		return src_terminal_Id;
	}

	public void setSrc_terminal_Id(String src_terminal_Id)
	{
		this.src_terminal_Id = src_terminal_Id;
	}

	public byte getRegistered_Delivery()
	{
		return registered_Delivery;
	}

	public void setRegistered_Delivery(byte registered_Delivery)
	{
		this.registered_Delivery = registered_Delivery;
	}

	public byte[] getMsgContentBytes()
	{
		return msgContentBytes;
	}

	/**
	 * An MO's content, a UDH included; a report's content is made from the report fields.
	 */
	public void setMsgContentBytes(byte[] msgContentBytes)
	{
		this.msgContentBytes = msgContentBytes;
	}

	/**
	 * The whole content decoded as MsgSubmit.getMsg_Content does: untrimmed, UDH included.
	 */
	public String getMsg_Content()
	{
		return MsgSubmit.decode(msgContentBytes, msg_Fmt);
	}

	public long getMsg_Id_report()
	{
		return msg_Id_report;
	}

	public void setMsg_Id_report(long msg_Id_report)
	{
		this.msg_Id_report = msg_Id_report;
	}

	public String getStat()
	{
		return stat;
	}

	public void setStat(String stat)
	{
		this.stat = stat;
	}

	public void setSubmit_time(String submit_time)
	{
		this.submit_time = submit_time;
	}

	public void setDone_time(String done_time)
	{
		this.done_time = done_time;
	}

	public String getDest_terminal_Id()
	{
		return dest_terminal_Id;
	}

	public void setDest_terminal_Id(String dest_terminal_Id)
	{
		this.dest_terminal_Id = dest_terminal_Id;
	}

	public static MsgDeliver buildFrom(DataInputStream dis, MsgHead msg_head) throws IOException
	{
		MsgDeliver msg_deliver = new MsgDeliver();
		// The header was already read by the caller; only the body is read from dis here.
		msg_deliver.copyFrom(msg_head);

		msg_deliver.msg_Id = dis.readLong();
		msg_deliver.dest_Id = MsgUtils.readString(dis, 21);
		msg_deliver.service_Id = MsgUtils.readString(dis, 10);
		msg_deliver.tP_pid = dis.readByte();
		msg_deliver.tP_udhi = dis.readByte();
		msg_deliver.msg_Fmt = dis.readByte();
		msg_deliver.src_terminal_Id = MsgUtils.readString(dis, 21);
		msg_deliver.registered_Delivery = dis.readByte();
		// The length byte is read unsigned, giving 0 to 255 content bytes. A stream that ends
		// early makes readFully throw EOFException.
		msg_deliver.msgContentBytes = new byte[dis.readUnsignedByte()];
		dis.readFully(msg_deliver.msgContentBytes);

		// A report shorter than 60 bytes keeps only its raw content and leaves the report fields
		// unset. Content with Registered_Delivery 0 is never parsed as a report.
		if (msg_deliver.registered_Delivery == 1 && msg_deliver.msgContentBytes.length >= 60)
		{
			DataInputStream report = new DataInputStream(new ByteArrayInputStream(msg_deliver.msgContentBytes));
			msg_deliver.msg_Id_report = report.readLong();
			msg_deliver.stat = MsgUtils.readString(report, 7);
			msg_deliver.submit_time = MsgUtils.readString(report, 10);
			msg_deliver.done_time = MsgUtils.readString(report, 10);
			msg_deliver.dest_terminal_Id = MsgUtils.readString(report, 21);
			// 8 + 7 + 10 + 10 + 21 + 4 = 60 bytes read, the same as the minimum checked above.
			msg_deliver.sMSC_sequence = report.readInt();
		}

		return msg_deliver;
	}

	public void writeTo(OutputStream os) throws IOException
	{
		os.write(getPacket());
	}

	public byte[] getPacket() throws IOException
	{
		ByteArrayOutputStream bous = new ByteArrayOutputStream();
		// The packet is serialised into memory first, so writeTo(OutputStream) sends it with a
		// single write call.
		writeTo(new DataOutputStream(bous));
		return bous.toByteArray();
	}

	public void writeTo(DataOutputStream dos) throws IOException
	{
		byte[] content = msgContentBytes;
		// Content set through setMsgContentBytes wins, and the report fields are used only when it
		// is empty. A report decoded by buildFrom is therefore written back from its raw bytes.
		if (registered_Delivery == 1 && content.length == 0)
		{
			ByteArrayOutputStream bous = new ByteArrayOutputStream();
			DataOutputStream report = new DataOutputStream(bous);
			report.writeLong(msg_Id_report);
			MsgUtils.writeString(report, stat, 7);
			MsgUtils.writeString(report, submit_time, 10);
			MsgUtils.writeString(report, done_time, 10);
			MsgUtils.writeString(report, dest_terminal_Id, 21);
			report.writeInt(sMSC_sequence);
			content = bous.toByteArray();
		}
		// 12 header bytes, 65 fixed body bytes before the content (8+21+10+1+1+1+21+1+1) and 8
		// reserved bytes. For example, a 60-byte report gives 145.
		setTotal_Length(12 + 65 + content.length + 8);
		// The header is written only after Total_Length is set, because the header carries it.
		super.writeTo(dos);

		dos.writeLong(msg_Id);
		MsgUtils.writeString(dos, dest_Id, 21);
		MsgUtils.writeString(dos, service_Id, 10);
		dos.writeByte(tP_pid);
		dos.writeByte(tP_udhi);
		dos.writeByte(msg_Fmt);
		MsgUtils.writeString(dos, src_terminal_Id, 21);
		dos.writeByte(registered_Delivery);
		// The length is written as one byte, and buildFrom reads it back unsigned.
		dos.writeByte(content.length);
		dos.write(content);
		MsgUtils.writeString(dos, "", 8);
	}
}
